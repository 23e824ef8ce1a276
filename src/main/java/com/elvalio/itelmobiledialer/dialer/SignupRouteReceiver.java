package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The service has the operator's config: a user without an account is sent to signup. */
final class SignupRouteReceiver extends BroadcastReceiver
{
	final RootActivity activity;

	SignupRouteReceiver(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Broadcasts without the operator-name extra are ignored. openSignupIfNeeded decides
		// whether signup actually opens.
		if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_operator_name"))
		{
			activity.openSignupIfNeeded();
		}
	}
}
