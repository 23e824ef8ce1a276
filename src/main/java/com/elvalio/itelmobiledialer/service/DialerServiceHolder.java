package com.elvalio.itelmobiledialer.service;

/** Hands the service to a background task. */
final class DialerServiceHolder {
    /**
     * BackgroundTask reaches the service through this.
     */
    final DialerService service;

    DialerServiceHolder(DialerService service) {
        this.service = service;
    }
}
