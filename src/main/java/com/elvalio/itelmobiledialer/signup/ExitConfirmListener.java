package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener
{
	final SignupActivityWithSMS activity;

	ExitConfirmListener(SignupActivityWithSMS activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Yes on the exit prompt broadcasts an exit to the app and finishes this activity.
		SignupActivityWithSMS.exitApp(activity);
	}
}
