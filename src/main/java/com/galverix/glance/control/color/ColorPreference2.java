/*
 * Adds an on/off toggle for the second colour to a colour preference row, keeping the toggle's
 * state in mixedEnabled. setMixedEnabled changes the field and asks the list to redraw the row.
 * onBindView copies the field into the reused row view each time the row is bound. It then wires
 * the toggle so that a user flip updates the field before the listener hears of it.
 */
package com.galverix.glance.control.color;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galverix.glance.R;

/**
 * A colour swatch with an on/off toggle, for the second (mixed) colour. Clicking the row is left
 * to the click listener; flipping the toggle is reported to the MixedToggleListener.
 */
public class ColorPreference2 extends ColorPreference {
    /**
     * The toggle is rebound from this field on every bind, so a user flip must be written here, or
     * the next rebind would put the switch back.
     */
    private boolean mixedEnabled;
    private MixedToggleListener mixedToggleListener;

    public interface MixedToggleListener {
        /** Told the new state of the toggle, which keeps it whatever is returned. */
        boolean onMixedToggled(Preference p, boolean enable);
    }

    public ColorPreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_color2);
    }

    public void setMixedEnabled(boolean enable) {
        mixedEnabled = enable;
        // notifyChanged makes the row rebind so the toggle shows the new value; this path never
        // calls the MixedToggleListener.
        notifyChanged();
    }

    public void setOnMixedToggleListener(MixedToggleListener listener) {
        mixedToggleListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        CompoundButton toggle = (CompoundButton) view.findViewById(R.id.mixed_toggle);
        // The previous listener is detached first, so setChecked on a reused row view does not
        // report the bound value as if the user had flipped it.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(mixedEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mixedEnabled = isChecked;
                if (mixedToggleListener != null) {
                    mixedToggleListener.onMixedToggled(ColorPreference2.this, isChecked);
                }
            }
        });
    }
}
