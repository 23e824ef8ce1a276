/*
 * Runnable posted by SendRequestTask when no connection could be made; it shows a long
 * update_failed_alert toast over that task's activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class UpdateFailedToast implements Runnable {
	final SendRequestTask task;

	UpdateFailedToast(SendRequestTask task) {
		this.task = task;		
	}

	public final void run() {
		Toast.makeText(task.activity, R.string.update_failed_alert,
				Toast.LENGTH_LONG).show();
	}
}
