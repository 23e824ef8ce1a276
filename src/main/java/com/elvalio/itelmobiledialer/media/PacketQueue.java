/*
 * A fixed ring of preallocated AudioPackets that a producer fills in place and a consumer drains.
 * enqueue hands out the next slot to fill, and dequeue blocks until a packet is there. firstIndex
 * and lastIndex, guarded by the object's monitor, mark which packets are held. A waiting consumer
 * is woken once jitter packets are queued, and the oldest packet is dropped when the ring fills.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

public class PacketQueue implements Serializable {
	
	private static final long serialVersionUID = -7652859439130948553L;

	private int size;
	private int[] seqList;
	private AudioPacket[] queue;
	
	private int firstIndex;
	private int lastIndex;
	
	private int jitter;
	
	private boolean waiting;
	
	public PacketQueue(int size, int bufferLength) {
		this.size = size;
		
		seqList = new int[size];
		queue = new AudioPacket[size];
		for(int i = 0; i < size; i++){
			queue[i] = new AudioPacket(bufferLength);
		}
		lastIndex = 0;
		firstIndex = 0;
		
		jitter = 1;
		
		waiting = false;
	}
	
	public PacketQueue(int size, int bufferLength, int jitter) {
		this.size = size;
		
		seqList = new int[size];
		queue = new AudioPacket[size];
		for(int i = 0; i < size; i++){
			queue[i] = new AudioPacket(bufferLength);
		}
		lastIndex = 0;
		firstIndex = 0;
		
		this.jitter = jitter;
		
		waiting = false;
	}
	
	/**
	 * On interrupt, the interrupt flag is restored and null is returned. The returned packet is
	 * still a ring slot, which a later enqueue hands out again to be overwritten.
	 */
	public synchronized AudioPacket dequeue(){
		while(isEmpty()){
			waiting = true;
			try {
				this.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		AudioPacket packet = queue[firstIndex];
		firstIndex = (firstIndex + 1)%size;
		return packet;
	}
	
	public synchronized AudioPacket enqueue(){
		AudioPacket slot = queue[lastIndex]; // the packets run from firstIndex up to lastIndex, exclusive
		lastIndex = (lastIndex + 1)%size;
		if(waiting && !isEmpty() && shouldNotify(jitter)){
			waiting = false;
			this.notify();
		}
		// The ring counts as full at size-1 packets, and the oldest is then dropped: with size 4,
		// the third enqueue in a row leaves two packets held, and so does each one after it.
		if(isFull()){
			firstIndex = (firstIndex + 1)%size;
		}
		
		return slot;
	}
	
	/**
	 * Places the packet before the current head, so dequeue returns it next. notify fires before
	 * the store, but the woken thread cannot run until this method releases the monitor.
	 */
	public synchronized void addToTail(AudioPacket packet){
		firstIndex = (firstIndex - 1 + size)%size;
		if(waiting && !isEmpty()){
			waiting = false;
			this.notify();
		}
		queue[firstIndex] = packet;		
	}
	
	/**
	 * Takes back the slot that the last enqueue handed out.
	 */
	public synchronized void deleteLast(){
		lastIndex = (lastIndex - 1 + size)%size;		
	}
	
	/**
	 * Makes one bubble pass over adjacent pairs: [5, 3, 4] becomes [3, 4, 5], but [5, 4, 3] only
	 * becomes [4, 3, 5]. With size 8, firstIndex 6 and lastIndex 2, i runs 6, 7, 8 and compares
	 * slots 6-7, 7-0 and 0-1.
	 */
	public synchronized void reorder(){
		int i = firstIndex;
		// i runs unwrapped so the loop bounds stay valid across the ring's end
		while((lastIndex > firstIndex && i < (lastIndex - 1)) || (lastIndex < firstIndex && i < (lastIndex + size - 1))){
			int current = i % size;
			int j = (i + 1)%size;
			if(queue[current].getSequence() > queue[j].getSequence()){
				AudioPacket tempPacket = queue[current];
				queue[current] = queue[j];
				queue[j] = tempPacket;
			}			
			i++;
		}
	}
	
	/**
	 * Remembers one sequence per slot, sequence % size: with size 20, calling again with 45
	 * returns false, but 65 overwrites slot 5 and returns true.
	 */
	public boolean isUniqueSequence(int sequence){
		int seq = sequence % size;
		if(seqList[seq] == sequence){
			return false;
		}
		else{			
			seqList[seq] = sequence;
			return true;
		}
	}
	
	public boolean shouldNotify(int jitter){		
		return (((lastIndex - firstIndex) + size ) % size) >= jitter;
	}
	
	public boolean isEmpty(){
		return lastIndex == firstIndex;
	}
	
	public boolean isFull(){
		return (lastIndex - firstIndex) == -1 || (lastIndex - firstIndex) == (size -1);
	}
	
	/**
	 * Clears only the duplicate record; the packets in the ring and both indices stay as they are.
	 */
	public void reset(){
		for(int i = 0; i < seqList.length; i++){
			seqList[i] = 0;
		}
	}
}
