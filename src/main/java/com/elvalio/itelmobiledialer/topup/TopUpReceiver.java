/*
 * Receiver that takes no action: it reads the intent's extras and discards them.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TopUpReceiver extends BroadcastReceiver {
	final MobileTopUpActivity activity;

	TopUpReceiver(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		intent.getExtras();
	}
}
