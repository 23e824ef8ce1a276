/*
 * Broadcast receiver that stores the AboutActivity it was built for and takes no action on any
 * intent it receives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AboutReceiver extends BroadcastReceiver {
	
	final AboutActivity activity;
	
	AboutReceiver(AboutActivity activity) {
		this.activity = activity;
	}
	
	@Override
    public final void onReceive(Context context, Intent intent)
    {
    }

}
