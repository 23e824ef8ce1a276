/*
 * Dialog button listener that always dismisses the clicked dialog and, only when built with close
 * set to true, then switches the MoneyTransferActivity to its report fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
	final MoneyTransferActivity activity;
	final boolean closeOnDismiss;

	DialogDismissListener(MoneyTransferActivity activity, boolean close) {
		this.activity = activity;
		this.closeOnDismiss = close;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (closeOnDismiss) {
			activity.switchToReportFragment();
		}
	}
}
