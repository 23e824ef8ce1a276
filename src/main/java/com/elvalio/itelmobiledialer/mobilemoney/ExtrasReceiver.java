/*
 * Broadcast receiver tied to a MoneyTransferActivity; it returns at once for a null intent and
 * otherwise only fetches the intent's extras bundle.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ExtrasReceiver extends BroadcastReceiver {
	final MoneyTransferActivity activity;

	ExtrasReceiver(MoneyTransferActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		intent.getExtras();
	}
}
