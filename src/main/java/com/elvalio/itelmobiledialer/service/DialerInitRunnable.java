/*
 * Prepares, then starts, the service's call engine, in that order, on whichever thread runs this
 * runnable.
 */
package com.elvalio.itelmobiledialer.service;

final class DialerInitRunnable implements Runnable {
    final DialerService service;

    DialerInitRunnable(DialerService service) {
        this.service = service;
    }

    public final void run() {
        this.service.callEngine.prepare();
        this.service.callEngine.start();
    }
}
