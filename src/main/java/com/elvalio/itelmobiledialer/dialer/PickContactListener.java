package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/** Takes the number from one of the phone's contacts. */
final class PickContactListener implements View.OnClickListener
{
	final ITelMobileDialerGUI gui;

	PickContactListener(ITelMobileDialerGUI instance)
	{
		gui = instance;
	}

	@Override
	public final void onClick(View v)
	{
		// The chosen contact comes back through the dial pad's onActivityResult.
		gui.pickContact();
	}
}
