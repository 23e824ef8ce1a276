package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Without the permissions the dialer cannot run: the app closes. */
final class PermissionCancelClickListener implements DialogInterface.OnClickListener
{
	final StartUpActivtiy activity;

	PermissionCancelClickListener(StartUpActivtiy activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Cancelled before finishing, so the dialog does not outlive the activity.
		dialog.cancel();
		activity.finish();
	}
}
