/*
 * Shows a list preference whose dialog rows display the current date, formatted with each entry's
 * value used as a date skeleton. The base preference swaps its dialog adapter for whatever
 * createWrappedAdapter returns, so this class only supplies DateEntryAdapter. That adapter takes
 * each row view from the wrapped adapter and replaces only its text.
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
 * A list preference which shows out formatted date based on specified skeleton
 * used while entries building.
 */
public class DateFormatListPreference extends WrappingListPreference {

    public DateFormatListPreference(Context context) {
        super(context);
    }

    public DateFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected WrappedListAdapter createWrappedAdapter(ListAdapter adapter) {
        return new DateEntryAdapter(adapter);
    }

    /** Wrapper showing the current date formatted with each entry's skeleton. */
    private class DateEntryAdapter extends WrappedListAdapter {

        public DateEntryAdapter(ListAdapter adapter) {
            super(adapter);
        }

        /**
         * Returning false makes the list ask isEnabled for each row, and that answer enables every
         * row.
         */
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
            // lookup failed, or the resolved pattern if only the formatting failed.
            String text = "";
            try {
                String skeleton = getEntryValues()[position].toString();
                // Turns the skeleton into a full pattern for the default locale, which may reorder
                // fields and add separators.
                text = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);

                // The current moment in the default time zone, so each row previews today's date
                // in that format.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                Date date = cal.getTime();
                text = new SimpleDateFormat(text).format(date);
            } catch (Exception ignored) {
            }
            result.setText(text);
            return result;
        }
    }
}
