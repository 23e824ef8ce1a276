/*
 * Countdown that polls for PIN verification on the plain signup screen. It runs for 20 seconds and
 * ticks every 2 seconds. While the activity's activated flag stays true, each tick asks the
 * service for pinverification.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class InvalidPasswordTimer extends CountDownTimer
{
	final SignupActivity.OnActivateRunnable activateRunnable;

	InvalidPasswordTimer(SignupActivity.OnActivateRunnable runnable) {
		super(20000L, 2000L);
		activateRunnable = runnable;

	}

	@Override
	public final void onTick(long millisUntilFinished) {
		if (activateRunnable.activity.activated) {
			SignupActivity.sendToService(activateRunnable.activity, "requesttype", "pinverification");
			Log.d("Signup", "Sending intent mesage to Service for pinverification");
			return;
		}
		// Once activated is false, this cancels whichever timer the activity holds, so no later
		// tick or onFinish follows, and it reports failure unless signup is done.
		activateRunnable.activity.timer.cancel();
		if (!activateRunnable.activity.signupDone) {
			Toast.makeText(activateRunnable.activity, R.string.invalid_password, Toast.LENGTH_LONG).show();
			activateRunnable.activity.dismissProgress();
			SignupActivity.showResendButton(activateRunnable.activity);
			activateRunnable.activity.signupDone = false;
		}
	}

	@Override
	public final void onFinish() {
		// Progress is hidden and resend offered in every case; the toast appears only when no
		// success came within the 20 seconds.
		activateRunnable.activity.dismissProgress();
		SignupActivity.showResendButton(activateRunnable.activity);
		if (!activateRunnable.activity.signupDone) {
			Toast.makeText(activateRunnable.activity, R.string.invalid_password, Toast.LENGTH_LONG).show();
			activateRunnable.activity.signupDone = false;
		}
	}
}
