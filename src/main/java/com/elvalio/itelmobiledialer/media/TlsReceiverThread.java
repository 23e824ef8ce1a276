package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.network.FakeTlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class TlsReceiverThread extends Thread {

    public FakeTlsSocket tlsSocket = null;
    private AudioPlayerThread processor;
    private SIPProvider sipProvider;
    private RtpSession session;
    private volatile boolean running;
    public volatile boolean waiting;
    private int packetCount = 0;

    public TlsReceiverThread(SIPProvider provider, AudioPlayerThread p,
                             RtpSession rtpSession, FakeTlsSocket s) {
        super("ReceiverThreadTLS");
        tlsSocket = s;
        if (null != tlsSocket) {
            try {
                tlsSocket.setReadTimeout(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sipProvider = provider;
        processor = p;

        session = rtpSession;
        running = true;
        waiting = true;
    }

    public final void resumeReceiving(FakeTlsSocket s) {
        waiting = false;
        tlsSocket = s;

        try {
            if (null != tlsSocket) {
                tlsSocket.setReadTimeout(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (this) {
            this.notify();
        }
        packetCount = 0;

        waiting = false;
    }

    @Override
    public final void run() {

        running = true;

        byte[] data = new byte[1600];

        int tlsReceiveLength;
        DatagramPacket p = new DatagramPacket(data, data.length);

        while (running) {
            if (sipProvider.playingRingback) {
                processor.playRingback();
                continue;
            } else if (waiting) {
                try {
                    synchronized (this) {
                        if (waiting) wait(); // re-checked under the lock, as in UdpReceiverThread
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (sipProvider.playingRingback) {
                    continue;
                }

            }
            try {
                if (tlsSocket != null) {
                    tlsReceiveLength = tlsSocket.receiveData(data);
                } else {
                    throw new IOException("TLS Socket is null please reconnect..");
                }

                if (tlsReceiveLength > data.length) {
                    continue;
                }
                packetCount++;
                p.setData(data);

                p.setLength(tlsReceiveLength);
                session.handlePacket(p);

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                if (!running) {
                    break;
                }

            } catch (Exception e) {

                e.printStackTrace();
                if (running) {

                    // pause media, reconnect the TLS sockets and resume media
                    Log.d("SIPProvider", "pausing media for socket reconnecting");
                    sipProvider.rtpSession.stopReceiving();
                    sipProvider.rtpSender.stopSending();
                    if (SIPProvider.getConfig().useTLSforRTP) {
                        Log.d("SIPProvider", "socket reconnecting");
                        if (sipProvider.mediaServerAddress != null) {
                            try {
                                if (sipProvider.mediaTlsSocket != null && !sipProvider.mediaTlsSocket.isClosed()) {
                                    sipProvider.mediaTlsSocket.close();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                sipProvider.mediaTlsSocket = new FakeTlsSocket();
                                sipProvider.mediaTlsSocket.connect(sipProvider.mediaServerAddress);
                                sipProvider.mediaTlsSocket.setReadTimeout(5000);
                                sipProvider.tlsChannel = sipProvider.mediaTlsSocket; // the sender writes here
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (sipProvider.secondaryTlsMode == 1 && SIPProvider.secondaryTlsTarget != null) {
                            try {
                                if (SIPProvider.secondaryTlsSocket != null && !SIPProvider.secondaryTlsSocket.isClosed()) {
                                    SIPProvider.secondaryTlsSocket.close();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                SIPProvider.secondaryTlsSocket = new FakeTlsSocket();
                                SIPProvider.secondaryTlsSocket.connect(SIPProvider.secondaryTlsTarget);
                                SIPProvider.secondaryTlsSocket.setReadTimeout(5000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    if (SIPProvider.callInProgress) {
                        Log.d("SIPProvider", "resuming media after socket reconnecting");
                        sipProvider.rtpSender.startSending();
                        sipProvider.rtpSession.startReceiving();
                    }

                } else {
                    break;
                }
            }

        }

    }

    public final void close() {
        running = false;
        interrupt();
        if (tlsSocket != null) {
            try {
                tlsSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
