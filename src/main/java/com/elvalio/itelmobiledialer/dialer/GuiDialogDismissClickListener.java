/*
 * Sends a click on any dialog button to the GUI's onDialogClosed, ignoring which button was
 * pressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class GuiDialogDismissClickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;
	
	GuiDialogDismissClickListener(ITelMobileDialerGUI instance) {
		gui = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.onDialogClosed();
	}
}
