/*
 * Runnable that the country task posts to the activity's handler, so its not-connected toast shows
 * on the handler's thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class CountryNotConnectedToast implements Runnable {
	final CountrySelectTask task;

	public final void run() {
		Toast.makeText(task.listener.activity, 
                R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}

	CountryNotConnectedToast(CountrySelectTask task) {
		this.task = task;
	}
}
