/*
 * Handles the back button: at stage 1 it unlocks the country spinner and returns to stage 0;
 * otherwise it closes the activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final MobileTopUpActivity activity;

	BackClickListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		if (activity.stage == 1) {
			activity.countrySpinner.setEnabled(true);
			activity.stage = 0;
		} else {
			activity.finish();
		}
	}
}
