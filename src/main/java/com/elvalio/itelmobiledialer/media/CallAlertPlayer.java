package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class CallAlertPlayer {

    public static boolean ringing;
    private static final long[] vibratePattern = {0, 200, 500, 500, 200};
    private Context context;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private int savedAudioMode;

    public CallAlertPlayer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void startAlert() {

        if (ringing) {
            return;
        }

        ringing = true;

        audioManager.setStreamSolo(AudioManager.STREAM_RING, true);

        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        ringtone.play();

        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
            vibrator.vibrate(vibratePattern, 0);
        }

        audioManager.setSpeakerphoneOn(true);
    }

    public final void stopAlert(boolean activeCall) {

        audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
        if (activeCall) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            audioManager.setMode(savedAudioMode);
        }

        ringing = false;

        if (!CallFrameGUIActivity.speakerOn) {
            audioManager.setSpeakerphoneOn(false);
        }
        vibrator.cancel();

        if (null != ringtone) {
            ringtone.stop();
            ringtone = null;
        }
    }

}
