/*
 * Relays balance and registration-state broadcasts to the invite screen. The extras are checked
 * for the balance key first and then the registration-image key, and only the first match is
 * applied.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class InviteFriendsReceiver extends BroadcastReceiver
{
	
	final InviteFriendsActivity activity;
	
	InviteFriendsReceiver(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
    public final void onReceive(Context context, Intent intent)
    {
		// A null intent and an intent without extras are both ignored, so the bundle lookups below
		// never run on null.
		if(intent == null)
        {
        	return;
        }
		
		Bundle b = intent.getExtras();
		if(b == null)
        {
        	return;
        }
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
		{
			activity.updateBalance(b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
		{
			activity.updateRegistrationImage(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			return;
		}
		
	}
}
