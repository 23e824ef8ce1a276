/*
 * Forwards a dialog's cancel event, such as a back press or an outside touch, to the GUI's
 * onDialogClosed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class GuiDialogCancelListener implements DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;
	
	GuiDialogCancelListener(ITelMobileDialerGUI instance) {
		gui = instance;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		gui.onDialogClosed();
	}
}
