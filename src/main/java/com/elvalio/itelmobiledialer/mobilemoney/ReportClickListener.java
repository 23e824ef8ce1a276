package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Opens the transfer log when the report button is pressed.
 */
final class ReportClickListener implements View.OnClickListener {
	final MoneyTransferActivity activity;

	ReportClickListener(MoneyTransferActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		activity.switchToReportFragment();
	}
}
