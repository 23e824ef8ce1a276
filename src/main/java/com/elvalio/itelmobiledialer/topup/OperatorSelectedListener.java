/*
 * When an operator is picked, shows that operator's services. It passes the selected item's
 * display text, so showServices looks the operator up by name, not by position.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
	final MobileTopUpActivity activity;

	OperatorSelectedListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView adapterview, View view, int i, long l) {
		MobileTopUpActivity.showServices(activity, activity.operatorSpinner.getSelectedItem().toString());
	}

	public final void onNothingSelected(AdapterView adapterview) {
	}
}
