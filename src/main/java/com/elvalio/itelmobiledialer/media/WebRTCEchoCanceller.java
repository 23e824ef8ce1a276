/*
 * Wraps the native webrtc_aec library as one shared instance. The first getInstance call
 * initializes it for 8000 Hz audio; the player then feeds it each chunk it writes and resets it
 * when the speakerphone changes.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;
import android.os.Build;

public class WebRTCEchoCanceller{
	
	private static WebRTCEchoCanceller instance = null;
	
	static {		
	    System.loadLibrary("webrtc_aec");	    
	}
	
	private WebRTCEchoCanceller(){		
	}
	
	public static synchronized WebRTCEchoCanceller getInstance(AudioManager audioManager){
		
		if(instance == null){
			// The frame size is 220, or 110 above Lollipop, and the output volume passed is the
			// voice-call stream's maximum.
			int optimalFramesPerBuffer = 220;
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				optimalFramesPerBuffer = 110;
			}
			
			instance = new WebRTCEchoCanceller();
			instance.initializeAECPJ(8000, optimalFramesPerBuffer, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		}
		
		return instance;
	}
	
	private native int initializeAECPJ(int sampleRate, int frameSize, int outVolume);
	
	public native int cancelEchoPJ(short[] buffer, short[] filterBuffer, int nchunks);
	
	public native int cancelEchoDataPJ(short[] rawData,  int nchunks);
	
	public native int feedPlayerDataPJ(short[] farEndData, int nchunks);
	
	public native int resetEchoCancellerPJ();
}
