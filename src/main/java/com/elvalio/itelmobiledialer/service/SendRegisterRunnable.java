/*
 * Sends a SIP register with the value 60 on the executor, reaching the provider through the
 * command receiver's service.
 */
package com.elvalio.itelmobiledialer.service;

final class SendRegisterRunnable implements Runnable {
    final CommandReceiver receiver;

    SendRegisterRunnable(CommandReceiver commandReceiver) {
        this.receiver = commandReceiver;
    }

    public final void run() {
        if (this.receiver.service.sipProvider != null) {
            this.receiver.service.sipProvider.sendRegister(60);
        }
    }
}
