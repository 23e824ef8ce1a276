/*
 * Countdown for the SMS signup screen that lasts 30 seconds with a 3 second tick, so it sends up
 * to about ten signup broadcasts on the dialer GUI action. Ticks go quiet once smsAcknowledged is
 * set, but the countdown keeps running. At the end the resend button replaces signup and progress
 * is hidden regardless.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class SignupTimer extends CountDownTimer
{
	final SignupActivityWithSMS.SignupRequestRunnable requestRunnable;
	
	SignupTimer(SignupActivityWithSMS.SignupRequestRunnable runnable) {
		super(30000L, 3000L);
		requestRunnable = runnable;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
    	if (!requestRunnable.activity.smsAcknowledged) {
    		Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    		infoIntent.putExtra("requesttype", "signup");
        	LocalBroadcastManager.getInstance(requestRunnable.activity).sendBroadcast(infoIntent);
        	Log.d("Signup", "Sending intent mesage to Service for signup");
        }
	}
	
	@Override
	public final void onFinish() {
		requestRunnable.activity.signupButton.setVisibility(View.INVISIBLE);
		requestRunnable.activity.resendButton.setVisibility(View.VISIBLE);
		requestRunnable.activity.dismissProgress();
	}
}
