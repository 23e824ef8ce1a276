/*
 * Puts the chosen contact number into the number field. Dialog item i maps to contactNumbers
 * element i+1, so element 0 is never offered.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.DialogInterface;

final class DialogSelectListener implements DialogInterface.OnClickListener {
	final MobileTopUpActivity activity;

	DialogSelectListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		activity.mobileNumberField.setText((CharSequence) activity.contactNumbers.get(i + 1));
	}
}
