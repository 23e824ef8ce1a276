package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/** Calls the number on the dial pad. */
final class CallButtonListener implements View.OnClickListener
{
	final ITelMobileDialerGUI gui;

	CallButtonListener(ITelMobileDialerGUI instance)
	{
		gui = instance;
	}

	@Override
	public final void onClick(View v)
	{
		// The number is read when the button is tapped, not when the listener is made.
		gui.startCall(gui.getNumber());
	}
}
