/*
 * Success callback of a Play services task. It logs at info level that the SMS receiver started
 * and does nothing else.
 */
package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

final class SmsReceiverStartListener implements OnSuccessListener<Object>
{
	final SignupActivity activity;

	SmsReceiverStartListener(SignupActivity signupActivity) {
		activity = signupActivity;
	}

	@Override
	public final void onSuccess(Object obj) {
		Log.i("Signup", "SMS Receiver started sucessfully");
	}
}
