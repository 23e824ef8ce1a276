package com.elvalio.itelmobiledialer.media;

import java.util.Comparator;

/** Orders packets by their 16-bit sequence number; 65535 comes before 0 across the wrap. */
public class SequenceComparator implements Comparator<AudioPacket> {

    public SequenceComparator(PriorityPacketQueue queue) {
    }

    @Override
    public int compare(AudioPacket a, AudioPacket b) {
        // The 16-bit mask makes the difference wrap: 0 minus 65535 gives 1, so 0 sorts after
        // 65535.
        int distance = (a.getSequence() - b.getSequence()) & 0xFFFF;
        if (distance == 0) {
            return 0;
        }
        // A distance under 32768 means a is ahead of b.
        return distance < 0x8000 ? 1 : -1;
    }
}
