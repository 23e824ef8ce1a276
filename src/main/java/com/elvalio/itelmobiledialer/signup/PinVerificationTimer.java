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
	final SignupActivityWithSMS.OnActivateRunnable r;

	PinVerificationTimer(SignupActivityWithSMS.OnActivateRunnable runnable) {
		super(20000L, 2000L);
		r = runnable;

	}

	@Override
	public final void onTick(long millisUntilFinished) {
		if (r.activity.activated) {
			Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			infoIntent.putExtra("requesttype", "pinverification");
			LocalBroadcastManager.getInstance(r.activity).sendBroadcast(infoIntent);
			Log.d("Signup", "Sending intent mesage to Service for pinverification");
			return;
		}
		r.activity.timer.cancel();
		if (!r.activity.signupDone) {
			Toast.makeText(r.activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
			r.activity.signupButton.setVisibility(View.INVISIBLE);
			r.activity.resendButton.setVisibility(View.VISIBLE);
			r.activity.dismissProgress();
			r.activity.signupDone = false;
		}
	}

	@Override
	public final void onFinish() {
		if (!r.activity.signupDone) {
			Toast.makeText(r.activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
			r.activity.signupButton.setVisibility(View.INVISIBLE);
			r.activity.resendButton.setVisibility(View.VISIBLE);
			r.activity.dismissProgress();
			r.activity.signupDone = false;
		}
	}
}
