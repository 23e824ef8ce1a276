package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class DtmfTonePlayer {

    private ToneGenerator toneGenerator;

    public final void playTone(int tone) {
        if (toneGenerator != null) {
            toneGenerator.release(); // the previous key's tone: startTone only starts it, so it is freed here
        }
        // The tone plays on the music stream at volume 60.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);

        // Codes outside 0 to 11 still create a generator but play nothing. A tone lasts 150 ms.
        if (tone >= 0 && tone < 12) {
            toneGenerator.startTone(tone, 150);
        }
    }
}
