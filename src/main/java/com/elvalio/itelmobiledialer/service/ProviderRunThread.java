/*
 * Runs the provider's main run loop on its own thread, and does nothing if no provider is set.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderRunThread extends Thread {
    final DialerService service;

    ProviderRunThread(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        if (this.service.sipProvider != null) {
            this.service.sipProvider.runProvider();
        }
    }
}
