/*
 * Supplies autocomplete suggestions from a fixed list of Intellisense items. Rows come only from
 * filteredIntellisenseList, which starts empty and is refilled from the full list by
 * IntellisenseFilter. Both getCount and getView read that list, so nothing shows until a filter
 * pass publishes. Each getFilter call builds a new filter over the full list.
 */
package com.dralavan.worklypro.intellisense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dralavan.worklypro.R;

import java.util.ArrayList;
import java.util.List;

public class IntellisenseAdapter extends ArrayAdapter<Intellisense> {

    public List<Intellisense> filteredIntellisenseList = new ArrayList<>();
    private final List<Intellisense> intellisenseList;

    /*  Used by AutoCompleteTextView and MultiAutoCompleteTextView
     *  to display the sub list under the entered text.
     */

    public IntellisenseAdapter(Context context, List<Intellisense> intellisenseList) {
        super(context, 0, intellisenseList);

        this.intellisenseList = intellisenseList;
    }

    @Override
    public int getCount() {
        // This counts the filtered list, not the list passed to super, so the widget sees only the
        // matches.
        return filteredIntellisenseList.size();
    }

    @Override
    public Filter getFilter() {
        return new IntellisenseFilter(this, intellisenseList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        Intellisense intellisense = filteredIntellisenseList.get(position);
        // Always inflate a fresh row view
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.row_intellisense, parent, false);

        TextView txtName = view.findViewById(R.id.row_name);
        txtName.setText(intellisense.name);

        return view;
    }
}
