package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** A control of the in-call screen: one command to the service, a switch, or a DTMF key's digit. */
final class CallControlListener implements View.OnClickListener
{
	final CallFrameGUIActivity activity;
	final String key;
	final String value;

	CallControlListener(CallFrameGUIActivity activity, String key, String value)
	{
		this.activity = activity;
		this.key = key;
		this.value = value;
	}

	@Override
	public final void onClick(View v)
	{
		// A null value marks a DTMF key; the digit sent is the key's own label.
		if (value == null)
		{
			activity.sendCommand(key, ((TextView) v).getText().toString());
		}
		else if (key.equals("from_call") && !value.equals("accept"))
		{
			// Any from_call value other than accept is a switch. It flips state rather than being
			// sent as it is.
			activity.toggle(value);
		}
		else
		{
			activity.sendCommand(key, value);
			if (key.equals("rejectcall"))
			{
				// the end button closes the screen, even when the call ended before the screen could hear of it
				activity.showState(SIPProvider.CALL_ENDED);
			}
		}
	}
}
