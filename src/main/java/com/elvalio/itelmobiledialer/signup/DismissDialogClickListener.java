/*
 * Dialog button handler that only dismisses the dialog it was clicked in. The activity it stores
 * is not read in the click.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class DismissDialogClickListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;
	
	DismissDialogClickListener(SignupActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
