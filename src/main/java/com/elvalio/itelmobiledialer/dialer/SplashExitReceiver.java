package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

/** "splash_intent" with "exit": the user leaves the app; the service stops with it. */
final class SplashExitReceiver extends BroadcastReceiver
{
	final RootActivity activity;

	SplashExitReceiver(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// A broadcast without "exit" changes nothing.
		if (intent.hasExtra("exit"))
		{
			// The service is stopped first and the activity finished after, so both go together.
			activity.stopService(new Intent(activity, DialerService.class));
			activity.finish();
		}
	}
}
