package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/** Opens the app's settings so the user can grant what was denied. */
final class OpenSettingsClickListener implements DialogInterface.OnClickListener
{
	final StartUpActivtiy activity;

	OpenSettingsClickListener(StartUpActivtiy activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The dialog is closed before the settings screen opens, so it is gone when the user comes
		// back.
		dialog.cancel();
		StartUpActivtiy.openAppSettings(activity);
	}
}
