/*
 * Broadcast receiver bound to a confirm screen; on any broadcast, its only action is to fetch the
 * intent's extras bundle.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ExtrasReceiver extends BroadcastReceiver {
	final ConfirmTopUpActivity activity;
	
	ExtrasReceiver(ConfirmTopUpActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.getExtras();
	}
}
