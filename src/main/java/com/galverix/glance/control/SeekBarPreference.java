/*
 * The SeekBar always runs from 0 to max - min, and its progress is shifted by min, so bar
 * positions map to min..max. onBindView fills the bar from the stored value. Touch and key input
 * go through applyProgress, which asks the change listener, then stores the value or rolls the bar
 * back. During a drag only the label changes; the value is applied on release.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galverix.glance.R;

/**
 * A preference that shows a SeekBar and stores its value as an int. The range comes from
 * android:min and android:max in the preference XML, the start value from android:defaultValue.
 * A value the user sets is offered to the change listener first and stored only when accepted.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int min;
    private final int max;
    private int value;
    private boolean tracking;
    private TextView valueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the raw attributes in the android namespace; missing ones fall back to 0 and
        // 100.
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        // Starts at min, so a restore with nothing persisted in onSetInitialValue falls back to
        // min.
        value = min;
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default missing from the XML also gives min.
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value falls back to the current value, which is min at this point; otherwise
        // the XML default is cast to Integer.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    /** Shows and stores the value, without asking the change listener. */
    public void setValue(int newValue) {
        // No clamping here: a value outside min..max is stored as given.
        value = newValue;
        persistInt(newValue);
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        valueView = (TextView) view.findViewById(R.id.seekbar_value);
        // The listener is detached while max and progress are set, so these changes made in code
        // don't reach onProgressChanged.
        seekBar.setOnSeekBarChangeListener(null);
        // E.g. min 10, max 60 and value 25 give a bar max of 50 and progress 15.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(this);
        valueView.setText(String.valueOf(value));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (valueView != null) {
            valueView.setText(String.valueOf(progress + min));
        }
        // A drag is applied when it ends; a key press applies at once.
        if (fromUser && !tracking) {
            applyProgress(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        applyProgress(seekBar);
    }

    private void applyProgress(SeekBar seekBar) {
        int newValue = seekBar.getProgress() + min;
        // An unchanged value returns early, so releasing a drag at its starting point doesn't call
        // the listener.
        if (newValue == value) {
            return;
        }
        if (callChangeListener(Integer.valueOf(newValue))) {
            setValue(newValue);
        } else {
            // refused: the bar goes back to the stored value
            seekBar.setProgress(value - min);
        }
    }
}
