/*
 * Sends request code 102 with no payload through the SIP provider.
 */
package com.elvalio.itelmobiledialer.service;

final class VoiceCallRequestRunnable implements Runnable {
    final DialerService service;

    VoiceCallRequestRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        this.service.sipProvider.sendRequest(102, null);
    }
}
