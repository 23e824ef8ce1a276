package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiverThread extends Thread {

    public Socket socket = null;
    long lastResumeTime;
    private AudioPlayerThread processor;
    private SIPProvider sipProvider;
    private RtpSession session;
    private volatile boolean running;
    public volatile boolean waiting;
    private int packetCount = 0;
    private SocketPool channel;
    private static int threadCount;

    public TcpReceiverThread(SIPProvider provider, AudioPlayerThread p,
                             RtpSession rtpSession, Socket s, SocketPool channel) {
        super("ReceiverThreadTCP " + ++threadCount);
        socket = s;
        this.channel = channel;
        sipProvider = provider;
        processor = p;
        session = rtpSession;
        running = true;
        waiting = true;
    }

    public final void resumeReceiving(Socket s) {
        waiting = false;
        socket = s;
        synchronized (this) {
            this.notify();
        }
        packetCount = 0;

        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        running = true;
        int destPos = 0;
        int readLen = 0;

        byte[] data = new byte[1600];

        DatagramPacket p = new DatagramPacket(data, data.length);

        while (running) {
            if (sipProvider.playingRingback) {
                processor.playRingback();
                continue;
            } else if (waiting) {
                synchronized (this) {
                    try {
                        if (waiting) wait(); // re-checked under the lock, as in UdpReceiverThread
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (sipProvider.playingRingback) {
                        continue;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                if (socket != null && !socket.isClosed()) {
                    destPos = 0;
                    while (destPos < (SIPProvider.getConfig().getRtpHeaderLength())) {

                        int count = socket.getInputStream().read(data, destPos,
                                (SIPProvider.getConfig().getRtpHeaderLength())
                                        - destPos);
                        if (count < 0) throw new EOFException();
                        destPos += count;
                    }
                    // two-byte big-endian payload length follows the header
                    byte[] lengthBytes = new byte[2];
                    new DataInputStream(socket.getInputStream()).readFully(lengthBytes, 0, 2);
                    readLen = ((lengthBytes[0] & 0xff) << 8) | ((lengthBytes[1]) & 0xff);
                    if (readLen > data.length - destPos) {
                        new DataInputStream(socket.getInputStream()).readFully(new byte[readLen]); // skip the frame, keep the framing
                        continue;
                    }

                    int frameLength = readLen;
                    readLen = 0;
                    while (readLen < frameLength) {
                        int count = socket.getInputStream().read(data, destPos,
                                frameLength - readLen);
                        if (count < 0) throw new EOFException();
                        readLen += count;
                        destPos += count;
                    }

                    packetCount++;

                    p.setData(data);
                    p.setLength(destPos);

                    session.handlePacket(p);

                } else {
                    Log.e(this.getName(),
                            "Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                }

            } catch (SocketTimeoutException e) {

                if (!running) {
                    break;
                }

            } catch (EOFException e) {
                // the peer closed the connection: every further read would return -1 at once
                close();
                break;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (running) {
                    waiting = true;
                    continue;
                } else {
                    break;
                }
            } catch (Exception e) {

                e.printStackTrace();
                if (!running) {
                    break;
                }
            }

        }

    }

    public final void close() {
        running = false;
        interrupt();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
