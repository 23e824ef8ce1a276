/*
 * A bounded, blocking priority queue of AudioPackets for the player thread. enqueue adds packets
 * in the order set by the chosen comparator and removes the head when the queue is full. dequeue
 * waits while the queue is empty and is woken once it reaches the jitter depth. isUniqueSequence
 * keeps a separate per-slot record of seen sequences for duplicate checks.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.PriorityQueue;

public class PriorityPacketQueue implements Serializable {

    private static final long serialVersionUID = -7652859439130948553L;

    private int size;
    private int[] seqList;
    private PriorityQueue<AudioPacket> queue;

    private int jitter;

    private boolean waiting;

    public PriorityPacketQueue(int size, int bufferLength) {
        this.size = size;

        seqList = new int[size];

        queue = new PriorityQueue<AudioPacket>(this.size, new SequenceComparator(this));

        jitter = 1;

        waiting = false;
    }

    public PriorityPacketQueue(int size, int bufferLength, int jitter) {
        this.size = size;

        seqList = new int[size];

        queue = new PriorityQueue<AudioPacket>(this.size, new JitterComparator(this));

        this.jitter = jitter;

        waiting = false;

        Log.d("PriorityPacketQueue", "initializing queue with size: " + this.size + " and jitter: " + this.jitter);
    }

    /**
     * The wait happens at most once; if the thread wakes with nothing queued, poll returns null.
     */
    public synchronized AudioPacket dequeue() {
        if (isEmpty()) {
            waiting = true;
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return queue.poll();
    }

    public synchronized void enqueue(AudioPacket packet) {
        // With jitter 3, a waiting consumer is notified on the third packet, when two are already
        // queued, so it wakes to find three.
        if (waiting && shouldNotify(jitter - 1)) { // the packet added below counts
            waiting = false;
            this.notify();
        }
        // At capacity the head, which is the packet dequeue would return next, is removed to make
        // room.
        if (isFull()) {
            queue.remove();
        }
        queue.add(packet);
    }

    public synchronized void addToTail(AudioPacket packet) {
        enqueue(packet);
    }

    public boolean isUniqueSequence(int sequence) {
        int seq = sequence % size;
        if (seqList[seq] == sequence) {
            return false;
        } else {
            seqList[seq] = sequence;
            return true;
        }
    }

    public boolean shouldNotify(int jitter) {
        return queue.size() >= jitter;
    }

    public boolean isEmpty() {
        return queue.size() == 0;
    }

    public boolean isFull() {
        return queue.size() >= size;
    }

    /**
     * Unlike PacketQueue.reset, this also empties the queued packets.
     */
    public void reset() {
        for (int i = 0; i < seqList.length; i++) {
            seqList[i] = 0;
        }
        queue.clear();
    }

    public int getSize() {
        return queue.size();
    }
}
