package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public final class SocialBypassSender  {

	private int socketCount, packetsSent, currentSocketIndex;
	private AudioPlayerThread processor;
	private DatagramSocket currentSocket; 
	private SIPProvider sipProvider = null;
	private DatagramSocket[] sockets = null;  
	private UdpReceiverThread[] receivers = null; 
	private boolean[] socketBusy = null;
	private int addressIndex = 0;
	private List<Integer> pendingIndexes = new ArrayList<Integer>();

	public SocialBypassSender(SIPProvider provider) {
		sipProvider = provider;

		socketCount = SIPProvider.getConfig().socialMediaSocketCount;
		if(socketCount < 2) socketCount = 2;
		if(socketCount > 25) socketCount = 25;
		sockets = new DatagramSocket[socketCount];
		receivers = new UdpReceiverThread[socketCount];
		socketBusy = new boolean[socketCount];

		processor = AudioPlayerThread.getInstance(sipProvider);

		for(int i = 0; i < socketCount; i++) {
			socketBusy[i] = false;
			sockets[i] = openRandomSocket();
			receivers[i] = new UdpReceiverThread(sipProvider, processor, sipProvider.rtpSession, sockets[i]);
			receivers[i].start();
		}

		currentSocketIndex = 0;
		packetsSent = 0;
	}

	public final void sendPacket(DatagramPacket packet) {
		try {
			if(SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.socialBypassAddresses.isEmpty()) packet.setSocketAddress(SIPProvider.socialBypassAddresses.get(addressIndex));
			if(sockets[currentSocketIndex] != null) {
				sockets[currentSocketIndex].send(packet);
				packetsSent++;
			}
		} catch (Exception e) { e.printStackTrace(); }

		// rotate to a fresh socket (and address) after every sending limit
		if(packetsSent % SIPProvider.getConfig().socialPacketSendingLimit == 0) {
			if(SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.socialBypassAddresses.isEmpty()) addressIndex = (addressIndex + 1) % SIPProvider.socialBypassAddresses.size();
			packetsSent = 0;
			currentSocketIndex = (currentSocketIndex + 1) % socketCount;
			currentSocket = openRandomSocket();
			socketBusy[currentSocketIndex] = true;
			if(socketBusy[currentSocketIndex]) {
				try {
					if(receivers[currentSocketIndex].waiting) receivers[currentSocketIndex].resumeReceiving(currentSocket);
					else receivers[currentSocketIndex].socket = currentSocket;
					if(sockets[currentSocketIndex] != null) sockets[currentSocketIndex].close();
					sockets[currentSocketIndex] = null;
				} catch(Exception e) { e.printStackTrace(); }
				socketBusy[currentSocketIndex] = false;
			}
			sockets[currentSocketIndex] = currentSocket;
		}
	}

	private static DatagramSocket openRandomSocket() {
		int port = 0;
		DatagramSocket socket = null;

		while (null == socket) {
			port = (int) (Math.random() * 50000) + 4000;
			port = port & 0xFFFF;
			port = port % 50000;
			if (port < 4000) {
				port = port + 4000;
			}

			try {
				socket = new DatagramSocket(port);
			} catch (SocketException e) {
				// port in use, try another one
			}

		}
		return socket;
	}
	
	public final void stopAll() {
		for(int i = 0; i < socketCount; i++) {
			if(receivers[i] != null) {
				receivers[i].close();
				receivers[i] = null;
			}
		}
	}
}
