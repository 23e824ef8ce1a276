/*
 * Fills the number field with the chosen entry of the GUI's numbers list, stripped down to digits.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class NumberSelectClickListener implements DialogInterface.OnClickListener
{

	final ITelMobileDialerGUI gui;
	
	NumberSelectClickListener(ITelMobileDialerGUI instance)
	{
		gui = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.updateNumber("");
        String s = gui.numbers.get(which);
        // \D removes every non-digit, so "+1 (234) 5-6" becomes "123456".
        s = s.replaceAll("\\D", "");
        gui.updateNumber(s);
	}

}
