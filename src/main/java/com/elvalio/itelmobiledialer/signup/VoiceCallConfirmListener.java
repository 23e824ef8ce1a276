package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/** The user wants the password read out in a voice call. */
final class VoiceCallConfirmListener implements DialogInterface.OnClickListener
{
	final SignupActivityWithSMS activity;

	VoiceCallConfirmListener(SignupActivityWithSMS activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The request goes to the service as requesttype voicecall; no dialog or progress is
		// touched here.
		SignupActivityWithSMS.sendToService(activity, "requesttype", "voicecall");
	}
}
