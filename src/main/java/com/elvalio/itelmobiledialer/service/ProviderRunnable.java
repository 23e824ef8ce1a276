/*
 * Refreshes the SIP provider when run, and does nothing if the service has no provider.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderRunnable implements Runnable {
    final DialerService service;

    ProviderRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        if (this.service.sipProvider != null) {
            this.service.sipProvider.refresh();
        }
    }
}
