/*
 * Handles the top-up result broadcast on the confirm screen: it shows the server's status message,
 * stores a log record for the transaction and closes the screen with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.b.TopupRecord;
import com.elvalio.itelmobiledialer.database.MessageStore;

import java.util.Date;

final class TopUpResultReceiver extends BroadcastReceiver {
	final ConfirmTopUpActivity activity;
	
	TopUpResultReceiver(ConfirmTopUpActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Any received broadcast closes the shared progress dialog, whatever its action.
		TopUpEngine.progressDialog.dismiss();
		if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {
			Toast.makeText(activity, activity.topUpEngine.topUpResponse.statusMessage, Toast.LENGTH_LONG).show();

			TopupRecord log = new TopupRecord(0, null, null, 0, 0);
			try {
				// parseInt also throws NumberFormatException on null, so a missing id or status
				// skips the insert while the screen still finishes.
				log.topupId = Integer.parseInt(activity.topUpEngine.topUpResponse.transactionId);
				log.number = activity.mobileNumber;
				// For example, amount "5" with currency "EUR" is stored as "5 EUR".
				log.amount = activity.topUpEngine.amountResponse.topUpAmount
						+ " " + activity.topUpEngine.operatorList.currency;
				log.status = Integer.parseInt(activity.topUpEngine.topUpResponse.statusCode);
				log.date = new Date().getTime();
				MessageStore.getInstance(activity).insertTopUpLog(log);
			} catch (NumberFormatException e) {
				// a failed top-up may come without a transaction id or status: there is nothing to log
			}
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}
}
