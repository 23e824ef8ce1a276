/*
 * Runnable that, when run, shows the connection_closed_alert text through
 * MoneyTransferActivity.showMessage on the activity held by its DataLoadTask.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class ConnectionClosedRunnable implements Runnable {
	final MoneyTransferActivity.DataLoadTask owner;

	ConnectionClosedRunnable(MoneyTransferActivity.DataLoadTask task) {
		this.owner = task;
	}

	public final void run() {
		MoneyTransferActivity.showMessage(owner.activity,
				owner.activity.getString(R.string.connection_closed_alert));
	}
}
