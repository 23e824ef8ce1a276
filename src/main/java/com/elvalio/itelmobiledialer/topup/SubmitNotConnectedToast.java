/*
 * Runnable that the submit task posts to the activity's handler to show the not-connected toast
 * there.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SubmitNotConnectedToast implements Runnable {
	final SubmitTopUpTask task;

	SubmitNotConnectedToast(SubmitTopUpTask at) {
		task = at;
	}

	public final void run() {
		Toast.makeText(task.listener.activity, 
                R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}
}
