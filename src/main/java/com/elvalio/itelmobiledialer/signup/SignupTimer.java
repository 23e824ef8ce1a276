package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class SignupTimer extends CountDownTimer
{
	final SignupActivityWithSMS.SignupRequestRunnable r;
	
	SignupTimer(SignupActivityWithSMS.SignupRequestRunnable runnable) {
		super(30000L, 3000L);
		r = runnable;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
    	if (!r.activity.smsAcknowledged) {
    		Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    		infoIntent.putExtra("requesttype", "signup");
        	LocalBroadcastManager.getInstance(r.activity).sendBroadcast(infoIntent);
        	Log.d("Signup", "Sending intent mesage to Service for signup");
        }
	}
	
	@Override
	public final void onFinish() {
		r.activity.signupButton.setVisibility(View.INVISIBLE);
		r.activity.resendButton.setVisibility(View.VISIBLE);
		r.activity.dismissProgress();
	}
}
