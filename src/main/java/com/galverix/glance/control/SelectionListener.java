/*
 * Callback that receives the index of an item when it is selected.
 */
package com.galverix.glance.control;

public interface SelectionListener {
    void onItemSelected(int index);
}
