/*
 * Same as SendRegisterRunnable but passes 0 to sendRegister, and does nothing if no provider
 * exists.
 */
package com.elvalio.itelmobiledialer.service;

final class SendUnregisterRunnable implements Runnable {
    final CommandReceiver receiver;

    SendUnregisterRunnable(CommandReceiver commandReceiver) {
        this.receiver = commandReceiver;
    }

    public final void run() {
        if (this.receiver.service.sipProvider != null) {
            this.receiver.service.sipProvider.sendRegister(0);
        }
    }
}
