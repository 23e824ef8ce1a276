/*
 * Sets the static flag that makes OutgoingCallReceiver let the next outgoing call go through to
 * the native dialer.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class OutgoingFlagReceiver extends BroadcastReceiver {
    final DialerService service;

    OutgoingFlagReceiver(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void onReceive(Context context, Intent intent) {
        DialerService.skipNextOutgoingCall = true;
    }
}
