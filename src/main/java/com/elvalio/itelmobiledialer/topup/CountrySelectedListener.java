/*
 * Starts a new country task for every spinner selection. The selected position is passed on as the
 * index into the cached country list.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
	final MobileTopUpActivity activity;

	CountrySelectedListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView adapterview, View view, int i, long l) {
		(new CountrySelectTask(this, i)).execute(new String[] { "" });
	}

	public final void onNothingSelected(AdapterView adapterview) {
	}
}
