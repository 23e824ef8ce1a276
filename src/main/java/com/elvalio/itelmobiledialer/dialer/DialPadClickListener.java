package com.elvalio.itelmobiledialer.dialer;

import android.media.ToneGenerator;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** One key of the dial pad: its digit goes to the number and sounds its tone. */
final class DialPadClickListener implements View.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialPadClickListener(ITelMobileDialerGUI instance)
	{
		gui = instance;
	}

	@Override
	public final void onClick(View v)
	{
		// Each key view must contain a TextView with this id whose first character is the key's
		// digit, star or hash.
		TextView t = (TextView) v.findViewById(R.id.textNumber);
		char c = t.getText().charAt(0);
		gui.appendText(String.valueOf(c));
		ITelMobileDialerGUI.onDialPadInput(gui);
		// Digits map straight onto the tones: '7' - '0' = 7, the value of TONE_DTMF_7. Star and
		// hash need their own constants.
		ITelMobileDialerGUI.playTone(gui, c == '*' ? ToneGenerator.TONE_DTMF_S : c == '#' ? ToneGenerator.TONE_DTMF_P : c - '0');
	}
}
