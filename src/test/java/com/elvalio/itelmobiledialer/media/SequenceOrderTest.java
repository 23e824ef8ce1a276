package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceOrderTest {
    private static int[] sorted(java.util.Comparator<AudioPacket> order, int... sequences) {
        List<AudioPacket> packets = new ArrayList<>();
        for (int sequence : sequences) {
            AudioPacket packet = new AudioPacket(16);
            packet.setSequence(sequence);
            packets.add(packet);
        }
        Collections.sort(packets, order);
        int[] out = new int[packets.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = packets.get(i).getSequence();
        }
        return out;
    }

    @Test
    public void bothComparatorsOrderAcrossThe16BitWrap() {
        // 65535 sorts before 0 and 1: sequence numbers compare across the 16-bit wrap, not by
        // plain value.
        assertArrayEquals(new int[]{65534, 65535, 0, 1}, sorted(new SequenceComparator(null), 1, 65535, 0, 65534));
        assertArrayEquals(new int[]{65534, 65535, 0, 1}, sorted(new JitterComparator(null), 0, 1, 65534, 65535));
        // Without a wrap, the order is plain ascending.
        assertArrayEquals(new int[]{100, 101, 102}, sorted(new JitterComparator(null), 102, 100, 101));
    }

    @Test
    public void aFullPacketQueueDropsItsOldestAndHandsOutTheRestInOrder() {
        // After four enqueues only 3 and 4 are handed out; 1 and 2 are dropped.
        PacketQueue queue = new PacketQueue(4, 16);
        for (int seq = 1; seq <= 4; seq++) {
            queue.enqueue().setSequence(seq);
        }
        assertFalse(queue.isEmpty());
        assertEquals(3, queue.dequeue().getSequence());
        assertEquals(4, queue.dequeue().getSequence());
    }
}
