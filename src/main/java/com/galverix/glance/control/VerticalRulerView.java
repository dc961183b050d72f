/*
 * Draws a thin vertical line that fades from transparent at top and bottom to opaque white in the
 * middle. It does this by adding one gradient-backed child view to a horizontal LinearLayout.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A ruler view which is vertically stretched and fades
 * from transparent to white and back.
 */
public class VerticalRulerView extends LinearLayout {

    public VerticalRulerView(Context context) {
        this(context, null);
    }

    public VerticalRulerView(Context context, AttributeSet attrs) {
        // Uses the text view style attribute as the default style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public VerticalRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);

        View view = new View(context);
        // 1 pixel wide and full height; the margins below are raw pixels as well.
        LayoutParams rulerLayout = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        // TOP_BOTTOM with transparent, white and transparent stops puts the brightest point at
        // mid-height.
        view.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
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
