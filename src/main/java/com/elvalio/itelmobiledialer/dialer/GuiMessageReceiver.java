/*
 * Turns broadcast messages into dialer GUI updates. The extras of each intent are checked for
 * known keys in a fixed order, and the first key found selects one GUI method, which receives that
 * key's value where one is used. Only one update runs per intent, so an intent carrying several
 * keys triggers only the earliest key in this order.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

final class GuiMessageReceiver extends BroadcastReceiver
{

	final ITelMobileDialerGUI gui;
	
	GuiMessageReceiver(ITelMobileDialerGUI instance) {
		gui = instance;
	}
	
	@Override
    public final void onReceive(Context context, Intent intent)
    {
		Bundle b = intent.getExtras();
		// Without extras there is nothing to dispatch, and returning here keeps containsKey from
		// being called on null.
		if(b == null)
        {
        	return;
        }
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.reset_text"))
		{
			gui.resetText();
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
		{
			
			gui.updateBalance(b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			Log.d("iTelMobileDialerGUI", "called update blance: " + b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
		{
			gui.updateNumber( b.getString("com.elvalio.itelmobiledialer.message.update_number"));
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_info"))
		{
			gui.updateInfo( b.getString("com.elvalio.itelmobiledialer.message.update_info"));
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name"))
		{
			gui.updateOperatorName( b.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
			return;
		}
		
		// The website key's value is never read; its presence alone triggers the update.
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website"))
		{
			gui.updateOperatorWebsite();
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
		{
			gui.updateNumber("");
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
		{
			gui.updateDisplayStatus(b.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
		{
			// Bundle.getBoolean yields false when the value is missing or not a boolean.
			gui.updateRegistrationImage(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			return;
		}
		
		if(b.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button"))
		{
			gui.enableCallButton(b.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
			return;
		}
		
		// rate_duration is paired with a separate number extra, and both are passed as strings; a
		// missing number reaches showRateDuration as null.
		if(b.containsKey("rate_duration"))
		{
			gui.showRateDuration(b.getString("rate_duration"), b.getString("number"));
			return;
		}
		
		if(b.containsKey("startcall"))
		{
			gui.startCall(b.getString("startcall"));
			return;
		}
		
    }
}
