/*
 * Shows a list preference whose dialog rows display the current time, formatted with each entry's
 * value as a time skeleton. It only supplies an adapter through createWrappedAdapter, which the
 * base preference puts into its dialog. Each row reuses the wrapped row view with new text.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A list preference which shows out formatted time based on specified skeleton
 * used while entries building.
 */
public class HourFormatListPreference extends WrappingListPreference {

    public HourFormatListPreference(Context context) {
        super(context);
    }

    public HourFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected WrappedListAdapter createWrappedAdapter(ListAdapter adapter) {
        return new HourEntryAdapter(adapter);
    }

    /** Wrapper showing the current time formatted with each entry's skeleton. */
    private class HourEntryAdapter extends WrappedListAdapter {

        public HourEntryAdapter(ListAdapter adapter) {
            super(adapter);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result = (TextView)getWrappedAdapter().getView(position, convertView, parent);
            // On failure the row shows whatever text holds at that point: empty if the pattern
            // lookup failed, or the adjusted pattern if only the formatting failed.
            String text = "";
            try {
                String skeleton = getEntryValues()[position].toString();
                text = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
                // When the skeleton asks for no AM/PM marker, any "a" the locale added is removed,
                // e.g. "h:mm a" becomes "h:mm"; every letter a in the pattern is removed.
                if (!skeleton.contains("a"))
                    text = text.replaceAll("a", "").trim();
                // Spaces become hair spaces (U+200A) to narrow the preview; SimpleDateFormat
                // copies them through as literal characters.
                text = text.replaceAll(" ", "\u200A");

                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                Date date = cal.getTime();
                text = new SimpleDateFormat(text).format(date);
            } catch (Exception ignored) { }
            result.setText(text);
            return result;
        }
    }
}
