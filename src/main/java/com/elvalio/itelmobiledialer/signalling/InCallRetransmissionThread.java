/*
 * Resends the latest signalling packet on its own thread until it is replaced, cleared or out of
 * retries. sendPacket copies the packet under the thread's lock, records its State, starts the
 * thread on first use and wakes it. run sends a copy and then waits: 3 s followed by a TCP restart
 * when signalling uses TCP, otherwise 200 ms for DISCONNECT or 1 s. Running out of retries is
 * reported to the provider, except for DISCONNECT.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread{
	public enum State {
		INVITE,
		ACCEPT,
		DISCONNECT
	}

	private boolean running;
	private ByteArray pendingPacket = new ByteArray(1400);
	private ByteArray sendBuffer = new ByteArray(1400);
	private SIPProvider provider;
	private volatile int retryCount;
	private final int retryDelayMs = 500;
	private final int maxRetries = 5;
	private State state;
	
	public InCallRetransmissionThread(SIPProvider provider){
		this.provider = provider;
	}
	
	public void stopRetransmission(){
		running = false;
		interrupt();
		try {			
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run(){
		while(running){
			try{				
				// With maxRetries 5 and the <= test, a packet goes out six times, at retryCount 0
				// through 5, before this branch stops sending.
				if(!pendingPacket.isEmpty() && retryCount <= maxRetries){
					synchronized (this) { sendBuffer.copy(pendingPacket); } // sendPacket() refills it meanwhile
					provider.sendPacket(sendBuffer);
					retryCount++;

					synchronized (this) {
						if(SIPProvider.getConfig().useTCPforSignaling) {
							this.wait(3000);
							provider.restartTcpConnection(true);
						}
						else {
							if (state == State.DISCONNECT) {
								this.wait(200); // wait for 200 ms after each resend of DISCONNECT packet
							} else
								this.wait(1000);
						}
					}
				}
				else {					
					if(retryCount>maxRetries && state != State.DISCONNECT)
						provider.onRetransmissionFailed();
					synchronized (this) {
						this.wait(1000); // a notify between the check above and this wait would be lost
					}
				}
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	
	public void sendPacket(ByteArray array, State state){
		retryCount = 0;
		synchronized (this) {
			if(!isAlive()) {
				running = true;			
				start();				
			}			
		}
		this.state = state;
		synchronized (this) { pendingPacket.copy(array); } // the worker copies it under this lock
		synchronized (this) {
			notify();	
		}
	}
	
	public void resetForState(State state){		
		// Checking the state keeps a newer packet that belongs to another state from being
		// cleared.
		if(this.state == state){
			pendingPacket.reset();
			retryCount = 0;
		}
	}
}
