/*
 * Failure callback of a Play services task. It logs at info level that the SMS receiver did not
 * start and does nothing else.
 */
package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

final class SmsReceiverFailureListener implements OnFailureListener
{
	final SignupActivity activity;

	SmsReceiverFailureListener(SignupActivity signupActivity) {
		activity = signupActivity;
	}

	@Override
	public final void onFailure(Exception exception) {
		Log.i("Signup", "SMS Receiver starting failed");
	}
}
