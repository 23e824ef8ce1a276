package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpReceiverThread extends Thread {

    public DatagramSocket socket = null;
    private AudioPlayerThread processor;
    private SIPProvider sipProvider;
    private RtpSession session;
    private volatile boolean running;
    public volatile boolean waiting;
    private int packetCount = 0;

    public UdpReceiverThread(SIPProvider provider, AudioPlayerThread p,
                             RtpSession rtpSession, DatagramSocket s) {
        super("ReceiverThread");
        socket = s;
        sipProvider = provider;
        processor = p;

        session = rtpSession;
        running = true;
        waiting = true;

        Log.d("ReceiverThread", "Receiver created");
    }

    public final void resumeReceiving(DatagramSocket s) {
        Log.i("ReceiverThread", "resumeReceiving");
        waiting = false;
        socket = s;
        synchronized (this) {
            this.notify();
        }
        packetCount = 0;

    }

    @Override
    public final void run() {

        running = true;

        byte[] data = new byte[1600];

        DatagramPacket p = new DatagramPacket(data, data.length);

        Log.i("ReceiverThread", "Receiver started : " + this.getName());
        while (running) {
            if (sipProvider.playingRingback) {
                Log.i("ReceiverThread", "Play RBT");
                processor.playRingback();
                continue;
            } else if (waiting) {
                synchronized (this) {
                    try {
                        Log.i("ReceiverThread", "Going to wait");
                        if (waiting) wait(); // re-checked under the lock: a resume between the check above and here was lost
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ReceiverThread",
                                "Receiver crashed while resuming: "
                                        + e.getMessage());
                    }
                    Log.i("ReceiverThread", "Receiver resumed");
                    if (sipProvider.playingRingback) {
                        continue;
                    }
                }
            }

            p.setData(data);
            try {
                if (socket != null) {

                    socket.receive(p);
                    Log.i("ReceiverThread",
                            "receiving data Length: " + p.getLength()
                                    + " to local port: " + socket.getLocalPort()
                                    + " from: " + p.getSocketAddress());
                    packetCount++;
                    session.handlePacket(p);
                }
            } catch (Exception e) {
                if (running) {
                    Log.e("ReceiverThread", "ReceivedPacket: " + packetCount
                            + " Exception reading data: " + e.getMessage()
                            + " Port was: " + socket.getLocalPort());
                } else {
                    break;
                }
            }

        }

    }

    public final void close() {
        Log.d("ReceiverThread", "Requested for closing..");
        running = false;
        interrupt();
        if (socket != null) {
            socket.close(); // disconnect() does not unblock receive() (on a JVM it waits for it)
        }

    }
}
