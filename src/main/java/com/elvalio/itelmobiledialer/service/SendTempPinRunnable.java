package com.elvalio.itelmobiledialer.service;

/**
 * Sends request code 101 with the stored TEMP_PIN preference, or an empty string if none is saved.
 */
final class SendTempPinRunnable implements Runnable {
    final DialerService service;

    SendTempPinRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        this.service.sipProvider.sendRequest(101, this.service.preferences.getString("TEMP_PIN", ""));
    }
}
