package com.elvalio.itelmobiledialer.service;

final class SendCode102Runnable implements Runnable {
    final DialerService service;

    SendCode102Runnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        this.service.sipProvider.sendRequest(102, null);
    }
}
