package com.elvalio.itelmobiledialer.signup;

import android.os.CountDownTimer;

final class SignupRequestTimer extends CountDownTimer
{
	final SignupActivity.SignupRequestRunnable requestRunnable;

	SignupRequestTimer(SignupActivity.SignupRequestRunnable runnable) {
		super(30000L, 3000L);
		requestRunnable = runnable;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
    	if (!requestRunnable.activity.smsAcknowledged)
    		SignupActivity.access$1800(requestRunnable.activity, "requesttype", "signup");
	}

	@Override
	public final void onFinish() {
		SignupActivity.access$2200(requestRunnable.activity);
		SignupActivity.access$2100(requestRunnable.activity);
	}
}
