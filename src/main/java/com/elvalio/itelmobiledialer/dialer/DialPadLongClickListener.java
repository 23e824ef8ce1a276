/*
 * Long-press handler for a dial pad key. It appends the key's label to the number field, with a
 * long press on 0 entering +, then focuses the field and plays the key's tone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.media.ToneGenerator;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class DialPadLongClickListener implements View.OnLongClickListener
{

	final ITelMobileDialerGUI gui;
	
	DialPadLongClickListener(ITelMobileDialerGUI instance)
	{
		gui = instance;
	}
	
	@Override
	public final boolean onLongClick(View v)
	{
	    TextView t = (TextView) v.findViewById(R.id.textNumber);
	    String s = t.getText().toString();
	    if(s.equals("0"))
	    {
	        s = "+";        
	    }
	    gui.appendText(s);
	    gui.numberField.requestFocus();
	    ITelMobileDialerGUI.onDialPadInput(gui);
	    // The tone follows the label rather than s, so a long press on 0 still plays digit 0. For
	    // example '7' passes 7, while '*' and '#' pass the ToneGenerator star and pound tones.
	    if(t.getText().charAt(0) >= '0' && t.getText().charAt(0) <= '9')
	    {
	    	ITelMobileDialerGUI.playTone(gui, t.getText().charAt(0) - '0');
	    } else
	    if(t.getText().charAt(0) == '*')
	    {
	    	ITelMobileDialerGUI.playTone(gui, ToneGenerator.TONE_DTMF_S);
	    } else
	    if(t.getText().charAt(0) == '#')
	    {
	    	ITelMobileDialerGUI.playTone(gui, ToneGenerator.TONE_DTMF_P);
	    }
	    return true;
	}

}
