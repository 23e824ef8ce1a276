package com.elvalio.itelmobiledialer.service;

/**
 * Sends request code 100 with no payload through the SIP provider.
 */
final class SignupRequestRunnable implements Runnable {
    final DialerService service;

    SignupRequestRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        this.service.sipProvider.sendRequest(100, null);
    }
}
