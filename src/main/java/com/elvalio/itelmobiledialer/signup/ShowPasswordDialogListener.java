/*
 * Dialog button handler that removes managed dialog 4 before showing it. onCreateDialog then
 * builds the dialog afresh instead of reusing the cached instance.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ShowPasswordDialogListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;
	
	ShowPasswordDialogListener(SignupActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(4);
		activity.showDialog(4);
	}
}
