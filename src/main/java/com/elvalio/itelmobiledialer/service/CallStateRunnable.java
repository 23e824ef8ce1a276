package com.elvalio.itelmobiledialer.service;

/** Shows a call's new state on the main thread. */
final class CallStateRunnable implements Runnable {
    final DialerService service;
    final int state;
    final String number;

    CallStateRunnable(DialerService service, int state, String number) {
        this.service = service;
        this.state = state;
        this.number = number;
    }

    @Override
    public void run() {
        // Posted by DialerService.onCallState, so states reach the screens on the main thread in
        // the order the provider set them.
        service.showCallState(state, number);
    }
}
