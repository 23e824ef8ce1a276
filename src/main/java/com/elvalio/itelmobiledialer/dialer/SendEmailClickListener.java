/*
 * Builds a send intent from the address typed in the dialog, takes the invitation subject and body
 * from resources, and starts whichever app handles the intent.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SendEmailClickListener implements DialogInterface.OnClickListener
{
	final InviteFriendsActivity activity;
	final EditText editText;
	
	SendEmailClickListener(InviteFriendsActivity activity,  EditText v) {
		this.activity = activity;
		editText = v;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		final String email = editText.getText().toString();
		// An empty field sends nothing. The address goes into the EMAIL extra as a one-element
		// array, which is the form that extra expects.
		if(email.length() == 0)
			return;
		String recipients[] = new String[1];
		recipients[0] = email;
		Intent i = new Intent("android.intent.action.SEND");
		i.setType("plain/text");
		i.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.email_subject));
		i.putExtra("android.intent.extra.TEXT", activity.getString(R.string.email_content));
		i.putExtra("android.intent.extra.EMAIL", recipients);
		activity.startActivity(i);
	}
}
