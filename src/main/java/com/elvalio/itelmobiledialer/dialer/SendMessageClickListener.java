package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/** Sends the composed message. */
final class SendMessageClickListener implements View.OnClickListener
{
	final ComposeActivity activity;

	SendMessageClickListener(ComposeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		// The button only forwards the click; the activity holds the message.
		activity.send();
	}
}
