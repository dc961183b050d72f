/*
 * Wraps a ListView and passes each call to it unchanged. SwipeDismissTouchListener uses it for the
 * list's context and width, the rows now on screen and their adapter positions, and control over
 * parent interception during a swipe.
 */
package com.galverix.glance.control.swipe.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * The ListView as SwipeDismissTouchListener sees it: its rows on screen and their positions in
 * the adapter.
 */
public class ListViewWrapper {

    private final ListView listView;

    public ListViewWrapper(ListView listView) {
        this.listView = listView;
    }

    /**
     * Gives out the raw list; the swipe listener needs it to feed the list a synthetic cancel
     * event.
     */
    public ListView getListView() {
        return listView;
    }

    public Context getContext() {
        return listView.getContext();
    }

    public int getWidth() {
        return listView.getWidth();
    }

    public int getChildCount() {
        return listView.getChildCount();
    }

    public View getChildAt(int index) {
        return listView.getChildAt(index);
    }

    // the adapter position of a row on screen, or ListView.INVALID_POSITION
    public int getChildPosition(View child) {
        return listView.getPositionForView(child);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        listView.requestDisallowInterceptTouchEvent(disallow);
    }
}
