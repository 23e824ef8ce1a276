package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/** OK in the password dialog: the typed password is verified with the switch. */
final class PasswordConfirmListener implements DialogInterface.OnClickListener
{
	final SignupActivity activity;

	PasswordConfirmListener(SignupActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Spaces around the password are trimmed before it is stored. inputField is the one that
		// dialog 4 or 5 created.
		activity.verifyPassword(activity.inputField.getText().toString().trim());
	}
}
