/*
 * Lets a list preference restyle the rows of its selection dialog by swapping the dialog list's
 * adapter for a wrapper. showDialog lets the base class build and show the dialog. It then asks
 * createWrappedAdapter for a wrapper around the existing adapter and installs that wrapper.
 * Subclasses override createWrappedAdapter to return their own WrappedListAdapter, which forwards
 * everything unless overridden. The checked entry is set again after the swap, because changing
 * the adapter loses it.
 */
package com.galverix.glance.control;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.galverix.glance.util.Logger;

/**
 * A list preference which has the ability to wrap original
 * list adapter.
 */
public class WrappingListPreference extends ListPreference {

    public WrappingListPreference(Context context) {
        super(context);
    }

    public WrappingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Creates new wrapped list adapter. */
    protected WrappedListAdapter createWrappedAdapter(ListAdapter adapter) {
        // The default wrapper changes nothing, so this class on its own shows the standard rows.
        return new WrappedListAdapter(adapter);
    }

    /** {@inheritDoc} */
    @Override
    protected void showDialog(Bundle state) {
        try {
            super.showDialog(state);
            // The cast and isShowing rely on the base class having just shown an AlertDialog; if
            // either fails, the unwrapped dialog stays as it is.
            AlertDialog dialog = (AlertDialog)getDialog();

            // replace default adapter with wrapped one
            if (dialog.isShowing()) {
                ListView list = dialog.getListView();
                WrappedListAdapter adapter = createWrappedAdapter(list.getAdapter());

                // save current selection since we will lose it while changing adapter
                int index = findIndexOfValue(getValue());
                list.setAdapter(adapter);

                if (index != -1) {
                    list.setItemChecked(index, true);
                    // Scrolls the list to the checked row.
                    list.setSelection(index);
                 }
            }
        }
        catch (Exception e) {
            // Only the message is logged; errors never reach the caller.
            Logger.error(e.getMessage());
        }
    }

    /** Base class for all wrapped list adapters. */
    class WrappedListAdapter implements WrapperListAdapter {

        /**
         * Set once by the constructor; subclasses and forwarding methods all reach it through
         * getWrappedAdapter.
         */
        private ListAdapter wrappedAdapter;

        public WrappedListAdapter(ListAdapter adapter) {
            wrappedAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return getWrappedAdapter().areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return getWrappedAdapter().isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its data changes still refresh the list.
            getWrappedAdapter().registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            getWrappedAdapter().unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return getWrappedAdapter().getCount();
        }

        @Override
        public Object getItem(int position) {
            return getWrappedAdapter().getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return getWrappedAdapter().getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return getWrappedAdapter().hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Subclasses call the wrapped adapter the same way and then restyle the returned row.
            return getWrappedAdapter().getView(position, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return getWrappedAdapter().getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return getWrappedAdapter().getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getWrappedAdapter().isEmpty();
        }
    }
}
