/*
 * Shows a list preference whose dialog rows are each drawn in the typeface named by the entry's
 * value. The base preference installs the adapter from createWrappedAdapter into its dialog.
 * FontEntryAdapter takes each row from the wrapped adapter and changes only its typeface, keeping
 * the text.
 */
package com.galverix.glance.control;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A list preference which shows out the real font of a particular
 * entry instead of usual text.
 */
public class FontListPreference extends WrappingListPreference {

    public FontListPreference(Context context) {
        super(context);
    }

    public FontListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected WrappedListAdapter createWrappedAdapter(ListAdapter adapter) {
        return new FontEntryAdapter(adapter);
    }

    /** Wrapper showing each entry in the font it stands for. */
    private class FontEntryAdapter extends WrappedListAdapter {

        public FontEntryAdapter(ListAdapter adapter) {
            super(adapter);
        }

        /**
         * Returning false makes the list consult isEnabled per row, which enables every row.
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
            // The cast sits outside the try, so a row that is not a TextView throws to the caller.
            TextView result = (TextView)getWrappedAdapter().getView(position, convertView, parent);

            // show out real font for
            // this particular entry
            try {
                String fontName = getEntryValues()[position].toString();
                Typeface font;
                // Three reserved values map to built-in faces: "default" gives sans serif, while
                // "system" gives the platform default face.
                if (fontName.equals("default"))
                    font = Typeface.SANS_SERIF;
                else if (fontName.equals("system"))
                    font = Typeface.DEFAULT;
                else if (fontName.equals("sans_serif_thin"))
                    font = Typeface.create("sans-serif-thin", Typeface.NORMAL);
                else {
                    // Any other value names a bundled asset, e.g. "digital" loads
                    // fonts/digital.ttf; a missing file throws and is caught below.
                    String fontFile = "fonts/" + fontName + ".ttf";
                    font = Typeface.createFromAsset(getContext().getAssets(), fontFile);
                }
                result.setTypeface(font);
            }
            catch (Exception e) {
                // Errors are only printed, so the row keeps its original typeface and the rest of
                // the list still shows.
                e.printStackTrace();
            }

            return result;
        }
    }
}
