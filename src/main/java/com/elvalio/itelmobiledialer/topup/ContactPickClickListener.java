/*
 * Clears the number field, then opens the contact picker under request code 12321.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactPicker;

final class ContactPickClickListener implements View.OnClickListener {
	final MobileTopUpActivity activity;

	ContactPickClickListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.mobileNumberField.setText("");
		ContactPicker.getInstance().pickContactForResult(activity, 12321);
	}
}
