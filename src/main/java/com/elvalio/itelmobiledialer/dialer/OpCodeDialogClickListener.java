/*
 * Takes the op code typed in the dialog, then stores it on the GUI and in preferences under
 * op_code before applying it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class OpCodeDialogClickListener implements DialogInterface.OnClickListener
{

	final ITelMobileDialerGUI gui;
	final EditText editText;
	
	OpCodeDialogClickListener(ITelMobileDialerGUI instance, EditText v)
	{
		gui = instance;
		editText = v;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.opCode = editText.getText().toString();
		// commit writes synchronously, so the saved value is persisted before applyOpCode runs.
		gui.preferences.edit().putString("op_code", gui.opCode).commit();
		gui.applyOpCode();
	}

}
