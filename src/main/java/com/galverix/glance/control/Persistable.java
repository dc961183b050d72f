/*
 * Callback contract for saving state, given an int position.
 */
package com.galverix.glance.control;

/**
 * Persist status
 */
public interface Persistable {
	void onPersist(int pos);
}
