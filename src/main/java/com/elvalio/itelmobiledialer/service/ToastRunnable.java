/*
 * Shows the given text as a long toast using the service as context when run, typically after
 * being posted to a handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final DialerService service;
    final String text;

    ToastRunnable(DialerService dialerService, String text) {
        this.service = dialerService;
        this.text = text;
    }

    public final void run() {
        Toast.makeText(this.service, this.text, Toast.LENGTH_LONG).show();
    }
}
