package com.elvalio.itelmobiledialer.service;

/** Reads the contacts into the presence roster off the main thread. */
final class SubscriptionMapLoader implements Runnable {
    final DialerService service;

    SubscriptionMapLoader(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The contact queries stay off the main thread; threads waiting on subscriptionLock wake
        // when this finishes.
        service.loadSubscriptionMap();
    }
}
