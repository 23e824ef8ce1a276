/*
 * Runnable posted to the UI thread that shows a long update-failed toast on the activity of the
 * status-check task.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class UpdateFailedToast implements Runnable {
	final CheckTopupStatusTask task;
	
	UpdateFailedToast(CheckTopupStatusTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		Toast.makeText(task.activity,
				R.string.update_failed_alert,
				Toast.LENGTH_LONG).show();
	}
}
