/*
 * Posts a local broadcast, delivered only within this app, that carries the typed number and the
 * invitation text under the sendsms key.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SendSmsClickListener implements DialogInterface.OnClickListener
{
	final InviteFriendsActivity activity;
	final EditText editText;
	
	SendSmsClickListener(InviteFriendsActivity activity,  EditText v) {
		this.activity = activity;
		editText = v;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		String number = editText.getText().toString();
		// An empty number sends nothing. The recipient goes into to1 as a one-element array, and
		// the message text goes into compose.
		if(number.length() == 0)
			return;
		String recipients[] = new String[1];
		recipients[0] = number;
		Intent msg = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		msg.putExtra("sendsms", "");
		msg.putExtra("to1", recipients);
		msg.putExtra("compose", activity.getString(R.string.sms_content));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(msg);
	}
}
