package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP media: the connections to the media server, each read by its own TcpReceiverThread.
 * Both directions frame a packet as [RTP header bytes][u16 BE length of the rest][the rest].
 */
public final class SocketPool {

    private SIPProvider sipProvider;
    private final List<TcpReceiverThread> receivers = new ArrayList<TcpReceiverThread>();
    private TcpReceiverThread current = null;

    public SocketPool(SIPProvider provider) {
        sipProvider = provider;
    }

    /** Connects to the media server, unless a connection is open, and starts reading it. */
    public synchronized void resume() {
        // A live connection is kept. Only a missing or closed one is replaced.
        if (current != null && !current.socket.isClosed()) {
            return;
        }
        try {
            Socket socket = new Socket();
            socket.connect(sipProvider.mediaServerAddress);
            // Nagle is turned off so small audio frames go out at once.
            socket.setTcpNoDelay(true);
            TcpReceiverThread receiver = new TcpReceiverThread(sipProvider,
                    AudioPlayerThread.getInstance(sipProvider), sipProvider.rtpSession, socket, this);
            receiver.start();
            receiver.resumeReceiving(socket);
            // Every receiver is kept, replaced ones included, so closeAll stops all of them.
            receivers.add(receiver);
            current = receiver;
        } catch (IOException e) {
            // A failed connect leaves current unchanged.
            Log.e("SocketPool", "TCP media connect failed: " + e.getMessage());
        }
    }

    public void send(DatagramPacket packet) throws IOException {
        // current is read once, so a concurrent closeAll cannot null it between the check and the
        // write.
        TcpReceiverThread receiver = current;
        if (receiver == null) {
            throw new IOException("no TCP media connection");
        }
        int headerLength = SIPProvider.getConfig().getRtpHeaderLength();
        int bodyLength = packet.getLength() - headerLength;
        byte[] frame = new byte[packet.getLength() + 2];
        System.arraycopy(packet.getData(), packet.getOffset(), frame, 0, headerLength);
        // A 12-byte header in a 32-byte packet gives bodyLength 20. That is written as 0x00 0x14
        // after the header, followed by the 20 body bytes, 34 bytes in all.
        frame[headerLength] = (byte) (bodyLength >> 8);
        frame[headerLength + 1] = (byte) bodyLength;
        System.arraycopy(packet.getData(), packet.getOffset() + headerLength, frame, headerLength + 2, bodyLength);
        receiver.socket.getOutputStream().write(frame);
    }

    /** Closes every connection and stops its receiver. */
    public synchronized void closeAll() {
        for (TcpReceiverThread receiver : receivers) {
            receiver.close();
        }
        receivers.clear();
        current = null;
    }

    public void reset() {
        closeAll();
    }
}
