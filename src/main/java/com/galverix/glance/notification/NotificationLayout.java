/*
 * Lays notification icon views out in a grid whose cells are all the size of the largest visible
 * icon. onMeasure works out the cell size into cellWidth and cellHeight. onLayout runs after it
 * and reuses those values to centre each icon in its cell and each row in the available width.
 * Children marked GONE take no cell. iconsPerRow is static, so every instance shares one value.
 */
package com.galverix.glance.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of notification icons in rows of iconsPerRow, each row centred. NotificationItem sets
 * iconsPerRow from the icon size as it builds each icon.
 */
public class NotificationLayout extends ViewGroup {

    /**
     * Must be at least 1, since onMeasure and onLayout both divide by it.
     */
    public static int iconsPerRow = 5;

    /**
     * Written by onMeasure and read by onLayout, so layout relies on a measure pass having run
     * first.
     */
    private int cellWidth;
    private int cellHeight;

    public NotificationLayout(Context context) {
        super(context);
    }

    public NotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearNotifications() {
        removeAllViews();
    }

    // An item whose view cannot be built is left out.
    public void addNotification(NotificationItem item) {
        View view = item.createView(getContext());
        if (view != null) {
            addView(view);
        }
    }

    public int getNotificationCount() {
        return getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every cell is as large as the largest icon.
        cellWidth = 0;
        cellHeight = 0;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            visible++;
        }
        // Example with 7 visible 40x40 icons and iconsPerRow 5: columns 5, rows (7 + 4) / 5 = 2,
        // so 200 by 80 plus padding. With no visible icons only the padding remains.
        int columns = Math.min(visible, iconsPerRow);
        int rows = (visible + iconsPerRow - 1) / iconsPerRow;
        int width = columns * cellWidth + getPaddingLeft() + getPaddingRight();
        int height = rows * cellHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE)
                visible++;
        }
        // Uses the width actually granted, which can differ from the measured one, so the centring
        // follows the real bounds.
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;
            int row = index / iconsPerRow;
            int column = index % iconsPerRow;
            // the last row may be short, so each row is centred on its own
            int inRow = Math.min(iconsPerRow, visible - row * iconsPerRow);
            // Example with innerWidth 300, cellWidth 40 and 2 icons in the last row: that row
            // starts (300 - 80) / 2 = 110 pixels past the left padding.
            int left = getPaddingLeft() + (innerWidth - inRow * cellWidth) / 2 + column * cellWidth
                    + (cellWidth - child.getMeasuredWidth()) / 2;
            int top = getPaddingTop() + row * cellHeight + (cellHeight - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            index++;
        }
    }
}
