package com.elvalio.itelmobiledialer.media;

/** The jitter buffer's order: by 16-bit sequence number across the wrap, as SequenceComparator. */
public final class JitterComparator extends SequenceComparator {

    /**
     * Same order as SequenceComparator; only the name differs.
     */
    public JitterComparator(PriorityPacketQueue queue) {
        super(queue);
    }
}
