package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/** Returns the picked country (its name and dialling code) to the screen that opened the picker. */
final class CountryClickListener implements AdapterView.OnItemClickListener {
    final CountrySelectionActivity activity;

    CountryClickListener(CountrySelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be Country objects, or this cast throws.
        Country country = (Country) parent.getItemAtPosition(position);
        Intent result = new Intent();
        // These two extra keys are the result's contract with the screen that started the picker.
        // Renaming one here needs the same change where the result is read.
        result.putExtra("country_name", country.name);
        result.putExtra("country_code", country.dialCode);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
