package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/**
 * Declining the SMS dialog only ends the progress and closes the dialog; nothing is sent.
 */
final class SmsDialogCancelListener implements DialogInterface.OnClickListener
{
	final SignupActivityWithSMS activity;

	SmsDialogCancelListener(SignupActivityWithSMS activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.dismissProgress();
		dialog.dismiss();
	}
}
