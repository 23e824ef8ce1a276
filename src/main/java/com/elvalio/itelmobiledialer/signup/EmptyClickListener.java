/*
 * Dialog button handler whose click does nothing, so pressing its button leaves only the dialog's
 * own closing behaviour.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class EmptyClickListener implements android.content.DialogInterface.OnClickListener
{
 	final SignupActivityWithSMS activity;
	
	EmptyClickListener(SignupActivityWithSMS activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {}
}
