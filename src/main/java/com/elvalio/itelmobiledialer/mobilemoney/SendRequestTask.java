/*
 * Background task that sends a status check for the given transaction ids, connecting first if
 * needed. onPreExecute makes sure a progress dialog is showing, and doInBackground sends the
 * request. The reply arrives later through the connector's receiver thread as a
 * check_status_action broadcast. If no connection can be made, the task closes the dialog and
 * posts UpdateFailedToast to the activity's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SendRequestTask extends AsyncTask {
	final MoneyTransferActivity activity;
	final String[] requestParams;

	SendRequestTask(MoneyTransferActivity activity, String[] params) {
		this.activity = activity;
		this.requestParams = params;
	}

	protected final void onPreExecute() {
		// A dialog already on screen is kept; otherwise the old one is replaced, and either way
		// the dialog can be cancelled.
		if (!MobileMoneyConnector.progressDialog.isShowing()) {
			MobileMoneyConnector.progressDialog.dismiss();
			MobileMoneyConnector.progressDialog = ProgressDialog.show(
					activity, activity.getString(R.string.getting_data),
					activity.getString(R.string.please_wait));
		}
		MobileMoneyConnector.progressDialog.setCancelable(true);
	}

	protected final Object doInBackground(Object[] params) {
		if (!MoneyTransferActivity.connector.isConnected()) {
			MoneyTransferActivity.connector.connect();
		}
		if (MoneyTransferActivity.connector.isConnected()) {
			// An empty id list sends nothing and just closes the dialog.
			if (requestParams.length > 0) {
				MobileMoneyProtocol.sendCheckStatusRequest(
						MoneyTransferActivity.connector.getSocket(),
						requestParams, MobileMoneyConnector.user,
						MobileMoneyConnector.password);
			} else {
				MobileMoneyConnector.progressDialog.dismiss();
			}
		} else {
			MobileMoneyConnector.progressDialog.dismiss();
			activity.handler.post(new UpdateFailedToast(this));
		}
		return null;
	}
}
