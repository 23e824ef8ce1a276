/*
 * Opens the top-up session in the background and asks the server for the country list. The reply
 * comes back on the engine's reader thread as a country-list broadcast, so this task does not wait
 * for it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.net.Socket;

final class ConnectTask extends AsyncTask {
	final MobileTopUpActivity activity;

	ConnectTask(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	protected final void onPreExecute() {
		TopUpEngine.progressDialog.dismiss();
		
		// Replaces the shared dialog with a cancellable one; cancelling it closes the activity
		// rather than just the dialog.
		TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait), false, true,
				new android.content.DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						activity.finish();
						Toast.makeText(activity.getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
					};
				});
		TopUpEngine.progressDialog.setCancelable(true);
	}

	protected final Object doInBackground(Object[] aobj) {
		activity.topUpEngine.connect();
		// Connecting may reuse an open socket, so cached replies are cleared to keep stale data
		// off the screen.
		activity.topUpEngine.countryList = null;
		activity.topUpEngine.operatorList = null;
		activity.topUpEngine.amountResponse = null;
		activity.topUpEngine.topUpResponse = null;
		if (activity.topUpEngine.isConnected()) {
			Socket socket = activity.topUpEngine.getSocket();
			TopUpProtocol.sendCountryListRequest(socket, TopUpEngine.userName);
		} else {
			TopUpEngine.progressDialog.dismiss();
			// The toast is posted to the handler instead of being shown directly from the worker
			// thread.
			activity.handler.post(new Runnable() {
				final ConnectTask task = ConnectTask.this;

				public final void run() {
					Toast.makeText(task.activity, 
                            R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
				}
			});
			activity.finish();
		}
		return null;
	}
}
