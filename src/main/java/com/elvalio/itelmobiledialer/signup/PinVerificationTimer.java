/*
 * Countdown that polls for PIN verification on the SMS signup screen. It lasts 20 seconds and
 * ticks every 2 seconds. Each tick checks the activity's activated flag. While the flag is true,
 * the tick broadcasts a pinverification request on the dialer GUI action. Once it is false, the
 * tick stops the timer and, if signup is not done, shows a failure toast and swaps the signup
 * button for resend.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class PinVerificationTimer extends CountDownTimer
{
	final SignupActivityWithSMS.OnActivateRunnable activateRunnable;

	PinVerificationTimer(SignupActivityWithSMS.OnActivateRunnable runnable) {
		super(20000L, 2000L);
		activateRunnable = runnable;

	}

	@Override
	public final void onTick(long millisUntilFinished) {
		if (activateRunnable.activity.activated) {
			Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			infoIntent.putExtra("requesttype", "pinverification");
			LocalBroadcastManager.getInstance(activateRunnable.activity).sendBroadcast(infoIntent);
			Log.d("Signup", "Sending intent mesage to Service for pinverification");
			return;
		}
		// OnActivateRunnable stores this timer in the activity's timer field, so this normally
		// cancels itself. That stops any further ticks and also stops onFinish.
		activateRunnable.activity.timer.cancel();
		if (!activateRunnable.activity.signupDone) {
			Toast.makeText(activateRunnable.activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
			activateRunnable.activity.signupButton.setVisibility(View.INVISIBLE);
			activateRunnable.activity.resendButton.setVisibility(View.VISIBLE);
			activateRunnable.activity.dismissProgress();
			activateRunnable.activity.signupDone = false;
		}
	}

	@Override
	public final void onFinish() {
		// Normally reached only when every tick found activated true. The failure UI then appears
		// only if no success set signupDone during the 20 seconds.
		if (!activateRunnable.activity.signupDone) {
			Toast.makeText(activateRunnable.activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
			activateRunnable.activity.signupButton.setVisibility(View.INVISIBLE);
			activateRunnable.activity.resendButton.setVisibility(View.VISIBLE);
			activateRunnable.activity.dismissProgress();
			activateRunnable.activity.signupDone = false;
		}
	}
}
