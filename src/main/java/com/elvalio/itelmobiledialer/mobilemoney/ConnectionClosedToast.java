/*
 * Runnable that shows a short connection_closed_alert toast, using the activity held by the
 * CodeRequestTask it was built with.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class ConnectionClosedToast implements Runnable {
	final MoneyTransferActivity.CodeRequestTask owner;

	ConnectionClosedToast(MoneyTransferActivity.CodeRequestTask task) {
		this.owner = task;
	}

	public final void run() {
		Toast.makeText(owner.activity, R.string.connection_closed_alert,
				Toast.LENGTH_SHORT).show();
	}
}
