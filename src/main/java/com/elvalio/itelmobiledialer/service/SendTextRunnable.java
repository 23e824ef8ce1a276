package com.elvalio.itelmobiledialer.service;

/**
 * Sends the given text through the SIP provider's sendText when run, for example when posted to a
 * handler.
 */
final class SendTextRunnable implements Runnable {
    final DialerService service;
    final String argument;

    SendTextRunnable(DialerService dialerService, String argument) {
        this.service = dialerService;
        this.argument = argument;
    }

    public final void run() {
        this.service.sipProvider.sendText(this.argument);
    }
}
