package com.dralavan.worklypro.intellisense;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

class IntellisenseFilter extends Filter {

    IntellisenseAdapter adapter;
    List<Intellisense> originalList;
    List<Intellisense> filteredList;


    public IntellisenseFilter(IntellisenseAdapter adapter, List<Intellisense> originalList){

        this.adapter = adapter;
        this.originalList = originalList;
        this.filteredList = new ArrayList<>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        // A new list each pass, so the list published last is never changed while it is copied.
        filteredList = new ArrayList<>();
        final FilterResults results = new FilterResults();

        // An empty or null constraint matches every entry.
        if (constraint == null || constraint.length() == 0) {
            filteredList.addAll(originalList);
        }
        else {
            String filterPattern = constraint.toString().toLowerCase().trim();

            /// if space, use the text after the last space as the pattern
            int iPosSpace = filterPattern.lastIndexOf(" ");
            // Only the last word is matched, so "meet jo" searches for "jo"; a trailing space
            // leaves an empty pattern, which matches everything.
            if (iPosSpace >= 0)
                filterPattern = filterPattern.substring(iPosSpace + 1, filterPattern.length());

            for (Intellisense intellisense : originalList) {
                // Case-insensitive substring match anywhere in the name, not just a prefix.
                if (intellisense.name.toLowerCase().contains(filterPattern)) {
                    filteredList.add(intellisense);
                }
            }
        }

        results.values = filteredList;
        results.count = filteredList.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        // Runs on the UI thread; copies the results so the adapter list is not the filter's own
        // list, which the next filtering replaces.
        adapter.filteredIntellisenseList.clear();
        adapter.filteredIntellisenseList.addAll((List) results.values);
        adapter.notifyDataSetChanged();
    }
}
