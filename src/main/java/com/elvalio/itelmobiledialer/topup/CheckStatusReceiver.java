/*
 * On the status broadcast, copies each entry of the engine's status list into the log screen's
 * status requester, then closes the shared progress dialog.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CheckStatusReceiver extends BroadcastReceiver {
	final TopUpLogReportActivity activity;
	
	CheckStatusReceiver(TopUpLogReportActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
			for (int i=0; i<activity.topUpEngine.statusList.size(); i++) {
				// Both values must be numeric strings; parseInt throws on null or other text,
				// which ends the loop before the dialog is dismissed.
				int transactionId = Integer.parseInt(activity.topUpEngine.statusList.get(i).transactionId);
				int statusType = Integer.parseInt(activity.topUpEngine.statusList.get(i).statusCode);
				activity.statusRequester.updateStatus(transactionId, statusType);
			}
			TopUpEngine.progressDialog.dismiss();
		}
	}
}
