package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.os.Handler;

/** The user agrees to sign up with the number the SMS came from. */
final class SmsDialogConfirmListener implements DialogInterface.OnClickListener
{
	final SignupActivityWithSMS activity;

	SmsDialogConfirmListener(SignupActivityWithSMS activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Posted rather than run inline, so the signup request starts after this click handling
		// has returned.
		new Handler().post(activity.new SignupRequestRunnable());
	}
}
