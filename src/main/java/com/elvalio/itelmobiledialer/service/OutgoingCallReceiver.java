/*
 * Intercepts outgoing call broadcasts and redirects them to the app's own call dialogue. This
 * happens only when the native-dialer integration preference is "yes", which is the default,
 * interception is switched on, and the one-shot skip flag is clear. The skip flag is set by
 * OutgoingFlagReceiver, and this receiver clears it after it lets a call pass.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class OutgoingCallReceiver extends BroadcastReceiver {
    final DialerService service;

    OutgoingCallReceiver(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void onReceive(Context context, Intent intent) {
        if (this.service.preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes) {
            if (!DialerService.skipNextOutgoingCall && DialerService.interceptOutgoingCalls) {
                String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                // A null result cancels the native outgoing call, so only the app's dialogue goes
                // on with the number.
                setResultData(null);
                Intent dialogueIntent = new Intent(context, OutgoingCallDialogue.class);
                dialogueIntent.putExtra("phonenumber", phoneNumber);
                this.service.showNumber(phoneNumber);
                // The service is not an activity, so the new-task flag is needed to start the
                // dialogue from it.
                dialogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.service.startActivity(dialogueIntent);
                return;
            }
            // Reached when the skip flag is set or interception is off. Clearing the flag makes
            // the skip apply to one call only.
            DialerService.skipNextOutgoingCall = false;
        }
    }
}
