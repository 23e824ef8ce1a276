/*
 * Runnable posted to the UI thread that shows a long not-connected toast on the activity reached
 * through the sending task's owner.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class NotConnectedToast implements Runnable {
	final SendDialerTopupTask task;
	
	NotConnectedToast(SendDialerTopupTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		Toast.makeText(task.owner.activity,
				R.string.not_connected_to_server,
				Toast.LENGTH_LONG).show();
	}
}
