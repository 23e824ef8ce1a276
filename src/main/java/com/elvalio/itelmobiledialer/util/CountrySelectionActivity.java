/*
 * Screen for picking a country from CountryData. Each country is listed as "name (+dial code)",
 * and row taps go to a CountryClickListener built with this activity. A toolbar search action
 * forwards queries to a CountrySearchListener. An IndexFragment receives the list view and a map
 * from each initial letter to its first list position. Names and codes can arrive as intent
 * extras, and the built-in adapter is used only when no names are given.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountrySelectionActivity extends BaseActivity {
    /**
     * Static, so every instance shares it; onCreate sets it to true.
     */
    public static boolean active = true;
    Toolbar toolbar;

    ListView countryList;
    SearchView searchView;
    ArrayList<Country> countries;
    ArrayList<Country> filteredCountries;
    CountryAdapter countryAdapter;
    private String[] countryNames, countryCodes;
    private ArrayList<Country> pendingCountries = null;

    /**
     * Maps each first letter to a list position; buildSectionIndex fills it, and the same map
     * object is handed to the index fragment.
     */
    Map<String, Integer> sectionIndex = new HashMap<>();
    FrameLayout indexHolder;
    IndexFragment indexFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
                setContentView(R.layout.activity_country_selection);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(getString(R.string.pick_a_country));
            bar.show();
        }
        // Copies CountryData.countries so the section index and the filtered list work on their
        // own lists; the adapter below still wraps CountryData.countries directly.
        countries = new ArrayList<>(CountryData.countries);
        filteredCountries = new ArrayList<>(countries);
        countryList = (ListView) findViewById(R.id.country_list);
        countryNames = getIntent().getStringArrayExtra("country_names");
        countryCodes = getIntent().getStringArrayExtra("country_codes");

        // The adapter is created only when the caller passed no country names or an empty array.
        if (countryNames == null || countryNames.length == 0) {
           countryAdapter = new CountryAdapter(this, CountryData.countries);
        }
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(new CountryClickListener(this));
        indexHolder = (FrameLayout) findViewById(R.id.flIndexHolder);
        buildSectionIndex(countries);

        indexFragment = new IndexFragment();
        // commit is asynchronous, so the fragment may not be attached yet when its fields are set
        // below; those are plain field writes on the object and need no view.
        getSupportFragmentManager().beginTransaction().add(R.id.flIndexHolder, indexFragment, "IndexFragmentTag").commit();
        if (indexFragment != null) {
            indexHolder.setVisibility(View.VISIBLE);
            indexFragment.indexedList =  countryList;
            indexFragment.letterPositions = sectionIndex;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.country_selection_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        if (searchView != null) {
            // Finds the SearchView's internal button and text field by their AppCompat ids in
            // order to restyle them; each one is skipped if it is not found.
            ImageView searchButton = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button);
            if (searchButton != null) {
                searchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search_dark));
            }
            EditText searchText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            if (searchText != null) {
                searchText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.thatAshBackground));
                searchText.setHintTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.thatAshBackground));
            }

            // Links the search view to this activity's searchable configuration obtained from the
            // SearchManager.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new CountrySearchListener(this));
        }

        return true;
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button only closes this screen, returning to whichever activity started
                // it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final class CountryAdapter extends ArrayAdapter<Country> {
        Context context;
        LayoutInflater inflater;


        /**
         * The context must be an Activity, because the constructor casts it to get the layout
         * inflater. Resource 0 is passed because getView inflates its own row layout.
         */
        public CountryAdapter(Context context, List<Country> countries) {

            super(context, 0, countries);
            this.context = context;
            this.inflater = ((Activity) context).getLayoutInflater();

        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when convertView is null.
            if (v == null) {

                v = inflater.inflate(R.layout.country_list_row_layout, parent, false);
                holder = new ViewHolder();

                holder.nameView = (TextView) v.findViewById(R.id.country_name_textview);
                holder.flagView = (ImageView) v.findViewById(R.id.country_flag_imageview);


                v.setTag(holder);

            } else {

                holder = (ViewHolder) v.getTag();
            }

            Country country = getItem(position);

            // The flag drawable is loaded but the image view is hidden, so only the text shows; a
            // country "Chile" with dial code 56 reads "Chile (+56)".
            holder.flagView.setImageDrawable(getResources().getDrawable(country.flagResId));
            holder.flagView.setVisibility(View.GONE);
            holder.nameView.setText(country.name + " (+" + country.dialCode + ")");
            return v;
        }
    }

    /**
     * Records, for each first letter, the position where that letter's run starts, by comparing
     * each name with the one before it. For "Albania", "Algeria", "Bahamas" this gives A→0 and
     * B→2. The list is assumed sorted by name; if a letter reappears later, its entry is
     * overwritten with the later position. An empty name throws from substring.
     */
    private void buildSectionIndex(ArrayList<Country> countryArrayList) {
        for (int i = 0; i < countryArrayList.size(); i++) {
            String currentLetter = countryArrayList.get(i).name.substring(0, 1).toUpperCase();
            if (i == 0) {
                sectionIndex.put(currentLetter, 0);
                continue;
            }
            if (!currentLetter.equals(countryArrayList.get(i - 1).name.toUpperCase().substring(0, 1)))
                sectionIndex.put(currentLetter, i);
        }
    }


    /**
     * Caches a row's views so getView skips findViewById on recycled rows.
     */
    private static final class ViewHolder {

        public TextView nameView;
        public ImageView flagView;

    }


}
