/*
 * Asks the server for the status of the top-ups selected in the log screen, connecting first when
 * needed and showing a cancelable progress dialog meanwhile; this task only sends the request and
 * does not read the reply.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class CheckTopupStatusTask extends AsyncTask {
	final TopUpLogReportActivity activity;
	
	CheckTopupStatusTask(TopUpLogReportActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	protected final void onPreExecute() {
		// The shared static dialog is closed before being replaced, so it must already be non-null
		// when the task starts.
		TopUpEngine.progressDialog.dismiss();
		TopUpEngine.progressDialog = ProgressDialog.show(activity,
				activity.getString(R.string.getting_data),
				activity.getString(R.string.please_wait));
		TopUpEngine.progressDialog.setCancelable(true);
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		if (!activity.topUpEngine.isConnected()) {
			activity.topUpEngine.connect();
        }

        if (activity.topUpEngine.isConnected()) {
			if (activity.selectedIds.length > 0) {
				TopUpProtocol.sendCheckTopupStatusRequest(activity.topUpEngine.getSocket(),
						activity.selectedIds, TopUpEngine.userName);
			} else {
				TopUpEngine.progressDialog.dismiss();
			}
		} else {
			TopUpEngine.progressDialog.dismiss();
			// This runs on a background thread, so the toast is posted through the activity's
			// handler.
			activity.handler.post(new UpdateFailedToast(this));
		}
		return null;
	}
}
