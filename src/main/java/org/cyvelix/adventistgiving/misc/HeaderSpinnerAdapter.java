/*
 * Wraps an ArrayAdapter and shifts every position by one: position 0 is the header, and any other
 * position p goes to the wrapped adapter as p - 1. Counts, items and views are translated this
 * way. Change observers pass straight through, so the wrapped adapter's notifications refresh the
 * spinner.
 */
package org.cyvelix.adventistgiving.misc;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

/**
 * Puts a "not selected" row before a spinner's items: position 0 shows the given layout and has
 * no item, so getSelectedItem is null until a real item is picked.
 */
public class HeaderSpinnerAdapter implements SpinnerAdapter {

    private final ArrayAdapter<?> adapter;
    private final int notSelectedLayout;
    private final LayoutInflater inflater;

    public HeaderSpinnerAdapter(ArrayAdapter<?> adapter, int notSelectedLayout, Context context) {
        this.adapter = adapter;
        this.notSelectedLayout = notSelectedLayout;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) return inflater.inflate(notSelectedLayout, parent, false);
        // Position 3 shows wrapped item 2; convertView is not passed on, since a recycled view
        // could be the header layout.
        return adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // In the drop-down list the header gets a blank View instead of its layout.
        if (position == 0) return new View(parent.getContext());
        return adapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the header is id 0.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when the wrapped adapter has no items, even though getCount is then 1.
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
