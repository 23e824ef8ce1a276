/*
 * Search-box listener for CountrySelectionActivity that filters the country list as the user
 * types. Submitting does nothing, and each text change directly rewrites the activity's
 * filteredCountries, the visibility of its index strip and its list adapter.
 */
package com.elvalio.itelmobiledialer.util;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;

final class CountrySearchListener implements SearchView.OnQueryTextListener {

    final CountrySelectionActivity activity;

    CountrySearchListener(CountrySelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Rebuilds the country adapter from the entries whose name contains the typed text
    @Override
    public final boolean onQueryTextChange(String newText) {
        // Matching is a case-insensitive substring test, so typing "ind" keeps any name that
        // contains "ind", such as "India". The letter index strip stays hidden while a filter is
        // active.
        if (!TextUtils.isEmpty(newText)) {
            activity.filteredCountries.clear();
            for (Country c : activity.countries) {
                if (c.name.toLowerCase().contains(newText.toLowerCase())) {
                    activity.filteredCountries.add(c);
                }
            }
            activity.indexHolder.setVisibility(View.GONE);
        } else {
            // Empty text restores a fresh copy of the full list, so the clear() on the next filter
            // empties that copy and leaves activity.countries intact.
            activity.filteredCountries = new ArrayList<>(activity.countries);
            activity.indexHolder.setVisibility(View.VISIBLE);
        }
        activity.countryAdapter = activity.new CountryAdapter(activity, activity.filteredCountries);
        activity.countryList.setAdapter(activity.countryAdapter);
        return true;
    }
}
