package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.elvalio.itelmobiledialer.codec.VideoCodecConfigurator;

/** Readies the media side before the first call: the video encoders probed, the echo canceller loaded. */
public final class CallEngine {
    private final Context context;
    private final SharedPreferences preferences;

    public CallEngine(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public void prepare() {
        // The video encoders are probed with these preferences passed along.
        VideoCodecConfigurator.runCodecProbe(preferences);
    }

    public void start() {
        // This only makes sure the echo canceller instance exists. The returned instance is not
        // kept here.
        WebRTCEchoCanceller.getInstance((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }
}
