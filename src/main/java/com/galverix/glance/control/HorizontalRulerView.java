/*
 * Draws a thin horizontal line that fades from transparent at both ends to opaque white in the
 * middle. It does this by adding one child view with a three-stop gradient background to a
 * vertical LinearLayout.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A ruler view which is horizontally stretched and fades
 * from transparent to white and back.
 */
public class HorizontalRulerView extends LinearLayout {

    public HorizontalRulerView(Context context) {
        this(context, null);
    }

    public HorizontalRulerView(Context context, AttributeSet attrs) {
        // Uses the text view style attribute as the default style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public HorizontalRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);

        View view = new View(context);
        // Full width and 2 pixels high; these sizes and the margins below are raw pixels, not
        // scaled by screen density.
        LayoutParams rulerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
        // Stops run transparent, white, transparent, so the middle is brightest; since the ramp is
        // symmetric, RIGHT_LEFT looks the same as left to right.
        view.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] {
                        0x00000000,
                        0xFFFFFFFF,
                        0x00000000
                })
        );
        rulerLayout.topMargin = 15;
        rulerLayout.bottomMargin = 10;
        rulerLayout.leftMargin = 5;
        rulerLayout.rightMargin = 5;

        addView(view, rulerLayout);
    }
}
