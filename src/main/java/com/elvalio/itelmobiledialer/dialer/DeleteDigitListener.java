package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/** Takes the last digit off the number. */
final class DeleteDigitListener implements View.OnClickListener
{
	/**
	 * Held for the listener's lifetime; the listener is set on the delete key in the dial pad's
	 * onCreate.
	 */
	final ITelMobileDialerGUI gui;

	DeleteDigitListener(ITelMobileDialerGUI instance)
	{
		gui = instance;
	}

	@Override
	public final void onClick(View v)
	{
		// On an empty number nothing happens; otherwise the cursor ends at the new last digit.
		gui.deleteLastDigit();
	}
}
