/*
 * Opens the top-up connection in the background if it is not already open and, once connected,
 * starts the top-up screen; on failure it closes the shared progress dialog and posts a
 * connection-closed toast through the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Intent;
import android.os.AsyncTask;

final class ConnectTopUpTask extends AsyncTask {
	final TopUpLogReportActivity activity;
	
	ConnectTopUpTask(TopUpLogReportActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		if (!activity.topUpEngine.isConnected()) {
			activity.topUpEngine.connect();
        }

        if (activity.topUpEngine.isConnected()) {
			// show the top up screen
			Intent i = new Intent(activity, MobileTopUpActivity.class);
			activity.startActivity(i);
		} else {
			TopUpEngine.progressDialog.dismiss();
			activity.handler.post(new ConnectionClosedToast(this));
		}
		return null;
	}
}
