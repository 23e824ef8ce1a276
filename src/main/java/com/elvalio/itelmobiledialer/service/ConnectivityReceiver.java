/*
 * Forwards every connectivity broadcast to the service's network-change handler, without reading
 * the intent.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {
    final DialerService service;

    ConnectivityReceiver(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void onReceive(Context context, Intent intent) {
        this.service.onNetworkChanged();
    }
}
