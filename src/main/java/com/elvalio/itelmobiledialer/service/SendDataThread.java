/*
 * Sends a text message to the SIP provider as raw data on a separate thread, wrapped in a
 * ByteArray, if a provider exists.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

final class SendDataThread extends Thread {
    final DialerService service;
    final String message;

    SendDataThread(DialerService dialerService, String message) {
        this.service = dialerService;
        this.message = message;
    }

    public final void run() {
        if (this.service.sipProvider != null) {
            this.service.sipProvider.sendData(new ByteArray(this.message));
        }
    }
}
