package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/** Without a SIM no signup SMS can go: the password can still come by a voice call. */
final class SimAbsentCancelListener implements DialogInterface.OnCancelListener
{
	final SignupActivityWithSMS activity;

	SimAbsentCancelListener(SignupActivityWithSMS activity) {
		this.activity = activity;
	}

	/**
	 * Cancelling the no-SIM notice takes the voice-call route at once, passing no view.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.onVoice(null);
	}
}
