/*
 * Starts the SIP provider on a separate thread. Any exception it throws is printed and swallowed,
 * so a failed start does not stop the process.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderStartThread extends Thread {
    final DialerService service;

    ProviderStartThread(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        try {
            if (this.service.sipProvider != null) {
                this.service.sipProvider.startProvider();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
