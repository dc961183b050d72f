/*
 * Uses the swatch widget layout; setColor keeps the colour in memory and calls notifyChanged, so
 * the row is bound again and onBindView paints the swatch. The field starts at 0, so until
 * setColor runs the swatch gets colour 0.
 */
package com.galverix.glance.control.color;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.galverix.glance.R;

/**
 * A preference row with a colour swatch. It stores nothing: the screen keeps the colour and shows
 * it here with setColor.
 */
public class ColorPreference extends Preference {
    private int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_color);
    }

    public void setColor(int color) {
        this.color = color;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(R.id.color_swatch).setBackgroundColor(color);
    }
}
