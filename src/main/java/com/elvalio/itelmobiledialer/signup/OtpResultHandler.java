/*
 * Receives OTP results for the plain signup screen. A received code is shown in a toast, stored as
 * TEMP_PIN, and followed by a posted activation and the resend button. A failure only shows a
 * toast.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.Handler;
import android.widget.Toast;

final class OtpResultHandler implements OtpListener
{
	final SignupActivity activity;

	OtpResultHandler(SignupActivity signupActivity) {
		activity = signupActivity;
	}

	@Override
	public final void onOtpReceived(String otp) {
		Toast.makeText(activity, "Your OTP is : " + otp, Toast.LENGTH_LONG).show();
		// commit writes synchronously, so the PIN is stored before the posted activation runs.
		activity.preferences.edit().putString("TEMP_PIN", otp).commit();
		new Handler().post(activity.new OnActivateRunnable());
		SignupActivity.showResendButton(activity);

	}

	@Override
	public final void onOtpFailed() {
		Toast.makeText(activity, "otp retrieve failed ", Toast.LENGTH_LONG).show();
	}
}
