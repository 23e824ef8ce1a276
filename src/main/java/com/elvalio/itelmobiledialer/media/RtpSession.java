package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class RtpSession {

    private volatile static int packetCounter;
    private volatile static int sessionCounter;
    DatagramSocket socket;
    SIPProvider sipProvider;
    private volatile boolean running = false;
    private boolean byteSaverEnabled = false;
    public volatile boolean idle = true;
    private int xorEnabled, duplicateOutgoing, oneByteSequence, rtpHeaderLength, jitterBufferLength;
    private AudioPlayerThread processor;
    private UdpReceiverThread udpReceiver = null;
    private TlsReceiverThread tlsReceiver = null;
    private int sequence;
    private boolean silent, bypassed;

    public RtpSession(SIPProvider provider) {
        sipProvider = provider;

        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        xorEnabled = SIPProvider.getConfig().useXorRTP;
        duplicateOutgoing = SIPProvider.getConfig().duplicateOutgoingPacket;
        oneByteSequence = SIPProvider.getConfig().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
        jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
        processor = AudioPlayerThread.getInstance(sipProvider);
        bypassed = false;
        if (SIPProvider.getConfig().enableSocialBypass != 1 || SIPProvider.getConfig().useTLSforRTP) {
            if (SIPProvider.getConfig().useTLSforRTP && !SIPProvider.tlsMediaDisabled) {
                tlsReceiver = new TlsReceiverThread(sipProvider, processor, this, null);
                tlsReceiver.start();
            } else {
                udpReceiver = new UdpReceiverThread(sipProvider, processor, this, null);
                udpReceiver.start();
            }
        }

        idle = true;
    }

    public final void handlePacket(DatagramPacket p) {
        AudioPacket pkt = new AudioPacket(p.getLength() + 10);
        System.arraycopy(p.getData(), 0, pkt.getData(), 0, p.getLength());
        if (bypassed) sipProvider.setRemoteMediaAddress(p.getSocketAddress());
        if (p.getLength() > 1500) {
            return;
        }
        int packetLen = p.getLength();

        int currentSequence;
        if (byteSaverEnabled) {
            if (duplicateOutgoing != 0) {
                // strip the trailing descending marker bytes (0xff, 0xfe, 0xfd, ...)
                if (packetLen > 2 && (pkt.getData()[packetLen - 1] & 0xff) == 0xff) {
                    if ((pkt.getData()[packetLen - 2] & 0xff) == 0xfe) {
                        int i = 1;
                        while (i < packetLen - 2 && (pkt.getData()[packetLen - 2 - i] & 0xff) == 0xfe - i) i++;
                        packetLen = packetLen - 1 - i;
                    }
                }
            }
            if (xorEnabled != 0) {
                for (int i = 1; i < packetLen; i++) {
                    pkt.getData()[i] = (byte) (pkt.getData()[i] ^ pkt.getData()[0]);
                }
            }
            if (packetLen < (oneByteSequence != 0 ? 1 : 2)) {
                return; // nothing left to hold the sequence number
            }

            if (oneByteSequence != 0) {
                // append the high byte of the sequence number
                int seq = (pkt.getData()[packetLen - 1] & 0xff);
                int sequence = this.sequence;

                if (seq <= 20) {
                    sequence++;
                    silent = true;
                } else if (seq <= 50 && silent) {
                    sequence++;
                    this.sequence = sequence;
                    silent = false;
                }
                sequence--;

                pkt.getData()[packetLen++] = (byte) (sequence & 0xff);
            }
            currentSequence = (((pkt.getData()[packetLen - 1] & 0xff) << 8) | (pkt.getData()[packetLen - 2]) & 0xff);
        } else {
            currentSequence = (((pkt.getData()[2] & 0xff) << 8) | (pkt.getData()[3]) & 0xff);
        }

        boolean uniqueSequence = processor.isUniqueSequence(currentSequence);

        if (uniqueSequence) {

            if (SIPProvider.getConfig().randomOutgoingPacket) {
                byte tmp = pkt.getData()[0];
                pkt.getData()[0] = pkt.getData()[2];
                pkt.getData()[2] = tmp;

                int offset = 0;
                int packetLength = 0;

                // the datagram carries several packets, each prefixed by its length byte
                while (offset < packetLen
                        && (packetLength = pkt.getData()[offset++] & 0xFF) > 1 && packetLength <= packetLen - offset) {

                    AudioPacket chunk = new AudioPacket(packetLength);

                    System.arraycopy(pkt.getData(), offset, chunk.getData(), 0, packetLength);
                    offset += packetLength;

                    int chunkSequence = (((chunk.getData()[packetLength - 1] & 0xff) << 8) | (chunk
                            .getData()[packetLength - 2]) & 0xff);
                    chunk.setHeaderLength(0);
                    chunk.setLength(packetLength - rtpHeaderLength - 2);
                    chunk.setStartPosition(rtpHeaderLength);
                    chunk.setTotalLength(packetLength);
                    chunk.setSequence(chunkSequence);

                    try {
                        processor.enqueue(chunk);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } else {

                int startPosition = rtpHeaderLength;
                int packetLength = packetLen - rtpHeaderLength;
                int headerLength = 12;
                if (byteSaverEnabled) {
                    packetLength -= 2;
                    headerLength = 0;
                } else if ((pkt.getData()[startPosition] & 0x20) > 0) {
                    // RTP padding: the last byte holds the padding length
                    packetLength -= (pkt.getData()[startPosition + packetLength - 1] & 0xFF);
                }

                pkt.setHeaderLength(headerLength);
                pkt.setLength(packetLength);
                pkt.setStartPosition(startPosition);
                pkt.setTotalLength(packetLen);
                pkt.setSequence(currentSequence);

                try {
                    processor.enqueue(pkt);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    public final void stopReceiving() {
        idle = true;
        AudioPlayerThread.lastPlayedSeq = -1;
        processor.pausePlayback();
        if (SIPProvider.getConfig().enableSocialBypass == 1 && !bypassed && !SIPProvider.getConfig().useTLSforRTP) return;
        if (SIPProvider.getConfig().useTLSforRTP && tlsReceiver != null && !SIPProvider.tlsMediaDisabled) {
            tlsReceiver.close();
            tlsReceiver = null;
        } else {
            if (udpReceiver != null) udpReceiver.waiting = true;
        }

    }

    public final void startReceiving() {
        idle = false;
        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        xorEnabled = SIPProvider.getConfig().useXorRTP;
        duplicateOutgoing = SIPProvider.getConfig().duplicateOutgoingPacket;
        oneByteSequence = SIPProvider.getConfig().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
        jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
        processor.resetQueue();
        processor.startPlayback();
        if (SIPProvider.getConfig().enableSocialBypass == 1 && !bypassed && !SIPProvider.getConfig().useTLSforRTP) return;
        if (SIPProvider.getConfig().useTLSforRTP && !SIPProvider.tlsMediaDisabled) {
            if (tlsReceiver != null) tlsReceiver.resumeReceiving(sipProvider.mediaTlsSocket);
            else {
                tlsReceiver = new TlsReceiverThread(sipProvider, processor, this, sipProvider.mediaTlsSocket);
                tlsReceiver.start();
                tlsReceiver.resumeReceiving(sipProvider.mediaTlsSocket);
            }
        } else {
            if (udpReceiver != null) udpReceiver.resumeReceiving(sipProvider.mediaSocket);
            else {
                udpReceiver = new UdpReceiverThread(sipProvider, processor, this, sipProvider.mediaSocket);
                udpReceiver.start();
                udpReceiver.resumeReceiving(sipProvider.mediaSocket);
            }
        }

    }

    public final void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    public final void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }


    public final void release() {
        if (running) {
            running = false;

            try {
                processor.interrupt();
                processor.join();
            } catch (InterruptedException e) {
                // interrupted while waiting for the player to finish
            }

            processor.releasePlayback();

        }

        if (SIPProvider.getConfig().enableSocialBypass == 1 && !bypassed && !SIPProvider.getConfig().useTLSforRTP) return;
        if (udpReceiver != null) {
            udpReceiver.close();
            udpReceiver = null;
        } else if (tlsReceiver != null) {
            tlsReceiver.close();
            tlsReceiver = null;
        }
    }

    public synchronized static int getPacketCounter() {
        return packetCounter;
    }

    public synchronized static int getSessionCounter() {
        return sessionCounter;
    }

    public synchronized static void incrementPacketCounter() {
        packetCounter++;
    }


    public synchronized static void resetPacketCounter() {
        packetCounter = 0;
    }

    public synchronized static void resetSessionCounter() {
        sessionCounter = 0;
    }

    public final void startSpeaker() {
        processor.enableSpeakerphone();
    }

    public final void stopSpeaker() {
        processor.disableSpeakerphone();
    }

    public final void stopBluetooth() {
        processor.stopBluetoothSco();
    }

    public final void startBluetooth() {
        processor.startBluetoothSco();
    }

    public final void closeProcessing() {
        processor.restartPlayback();
    }

}
