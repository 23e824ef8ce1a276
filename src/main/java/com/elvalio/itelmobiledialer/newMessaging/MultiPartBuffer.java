/*
 * Collects chunks of split incoming messages, grouped by their timestamp key, and rebuilds the
 * text in part-number order. parseMessage adds each chunk, joins what has arrived so far, and
 * drops the group once the expected count is stored.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public final class MultiPartBuffer {
    private MultiValueMap<Long, MultiPartChunk> parts = new MultiValueMap<Long, MultiPartChunk>();

    /**
     * Several chunks can share one timestamp; each is kept.
     */
    public final void addPart(Long timestamp, int partNumber, String content, String callId) {
        MultiPartChunk chunk = new MultiPartChunk(partNumber, content, callId);
        parts.add(timestamp, chunk);
    }

    public final String joinParts(Long timestamp) {
        List<MultiPartChunk> chunks = parts.getValues(timestamp);
        // Orders chunks by part number, so parts that arrive out of order still join correctly.
        Collections.sort(chunks);

        StringBuilder content = new StringBuilder();
        for (MultiPartChunk chunk : chunks) {
            content.append(chunk.text);
        }
        return content.toString();
    }

    public final String firstPartOrDefault(String defaultValue, long timestamp) {
        List<MultiPartChunk> chunks = parts.getValues(timestamp);

        // With nothing stored yet, the caller's own Call-ID is returned.
        if (chunks == null || chunks.size() == 0) {
            return defaultValue;
        }

        return chunks.get(0).callId;
    }

    public final void removeIfComplete(Long timestamp, int partCount) {
        List<MultiPartChunk> chunks = parts.getValues(timestamp);

        // Removes the group only when exactly partCount chunks are stored.
        if (chunks.size() == partCount) {
            parts.removeValues(timestamp);
        }
    }

    private final class MultiPartChunk implements Comparable<Object> {
        int index;
        String text;
        String callId;

        @Override
        public final int compareTo(Object one) {
            MultiPartChunk another = (MultiPartChunk) one;
            // Ascending part number.
            return this.index - another.index;
        }

        MultiPartChunk(int index, String text, String callId) {
            this.index = index;
            this.text = text;
            this.callId = callId;
        }
    }
}
