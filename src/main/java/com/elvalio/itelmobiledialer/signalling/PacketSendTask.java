package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

/** Sends one signalling packet off the caller's thread. */
final class PacketSendTask implements Runnable {
    final SIPProvider provider;
    final String text;
    final InetSocketAddress to;

    PacketSendTask(SIPProvider provider, String text, InetSocketAddress to) {
        this.provider = provider;
        this.text = text;
        this.to = to;
    }

    @Override
    public void run() {
        // Runs on the provider's single sender thread, so posted packets leave in the order
        // posted; sendNow still takes sendLock.
        provider.sendNow(text, to);
    }
}
