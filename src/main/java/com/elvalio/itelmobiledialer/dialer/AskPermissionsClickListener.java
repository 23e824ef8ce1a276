package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** After a plain denial: the permissions are asked for again. */
final class AskPermissionsClickListener implements DialogInterface.OnClickListener
{
	final StartUpActivtiy activity;

	AskPermissionsClickListener(StartUpActivtiy activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
		// The dialog is cancelled first, so it is gone before the permission request shows.
		activity.checkPermissions();
	}
}
