/*
 * Keeps the rate and duration labels in step with the dialed number. After each edit, an empty
 * number clears both labels; otherwise queryRate is started for the current number.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

final class NumberTextWatcher implements TextWatcher
{
	
	final ITelMobileDialerGUI gui;
		
	NumberTextWatcher(ITelMobileDialerGUI instance) {
		gui = instance;
	}
	
	@Override
	public final void afterTextChanged(Editable s)
	{
		if(gui.getNumber().length() == 0)
	    {
	        gui.rateView.setText("");
	        gui.durationView.setText("");
	    } else
	    {
	    	ITelMobileDialerGUI.queryRate(gui, gui.getNumber());
	    }
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
}
