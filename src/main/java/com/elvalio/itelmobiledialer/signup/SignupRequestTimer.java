/*
 * Countdown of 30 seconds with a 3 second tick for the plain signup screen. Each tick asks the
 * service for signup until smsAcknowledged is set. At the end, progress is hidden and resend is
 * offered whether or not an acknowledgement came.
 */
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
    		SignupActivity.sendToService(requestRunnable.activity, "requesttype", "signup");
	}

	@Override
	public final void onFinish() {
		requestRunnable.activity.dismissProgress();
		SignupActivity.showResendButton(requestRunnable.activity);
	}
}
