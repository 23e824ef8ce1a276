package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The call's state and timer, as the service reports them. */
final class CallStateReceiver extends BroadcastReceiver
{
	final CallFrameGUIActivity activity;

	CallStateReceiver(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// The timer wins: an intent carrying both a duration and a state only updates the timer.
		if (intent.hasExtra("duration"))
		{
			activity.durationView.setText(intent.getStringExtra("duration"));
		}
		else if (intent.hasExtra("state"))
		{
			activity.showState(intent.getIntExtra("state", 0));
		}
	}
}
