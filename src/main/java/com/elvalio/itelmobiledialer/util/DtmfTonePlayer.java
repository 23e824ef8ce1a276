package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class DtmfTonePlayer {

    private ToneGenerator toneGenerator;

    public final void playTone(int tone) {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);

        if (tone >= 0 && tone < 12) {
            toneGenerator.startTone(tone, 150);
        }
        toneGenerator.release();
    }
}
