package com.elvalio.itelmobiledialer.service;

final class SendCode100Runnable implements Runnable {
    final DialerService service;

    SendCode100Runnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        this.service.sipProvider.sendRequest(100, null);
    }
}
