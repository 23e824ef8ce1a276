/*
 * Deactivates the SIP provider by setting it inactive on a separate thread, if a provider exists.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderToggleThread extends Thread {
    final DialerService service;

    ProviderToggleThread(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        if (this.service.sipProvider != null) {
            this.service.sipProvider.setActive(false);
        }
    }
}
