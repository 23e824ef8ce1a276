/*
 * Runnable posted to the UI thread that shows a short connection-closed toast on the activity of
 * the task that created it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class ConnectionClosedToast implements Runnable {
	final ConnectTopUpTask task;
	
	ConnectionClosedToast(ConnectTopUpTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		Toast.makeText(task.activity,
				R.string.connection_closed_alert,
				Toast.LENGTH_SHORT).show();
	}
}
