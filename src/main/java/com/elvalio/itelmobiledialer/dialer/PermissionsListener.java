package com.elvalio.itelmobiledialer.dialer;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/** All granted: on to the dialer; some denied for good: the way to the app's settings; else asked again. */
final class PermissionsListener implements MultiplePermissionsListener
{
	final StartUpActivtiy activity;

	PermissionsListener(StartUpActivtiy activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onPermissionsChecked(MultiplePermissionsReport report)
	{
		// Full success is checked first. A permanent denial comes before the plain case, because
		// asking again would not show the system prompt.
		if (report.areAllPermissionsGranted())
		{
			StartUpActivtiy.startRootActivity(activity);
		}
		else if (report.isAnyPermissionPermanentlyDenied())
		{
			StartUpActivtiy.showSettingsDialog(activity);
		}
		else
		{
			StartUpActivtiy.showDeniedDialog(activity);
		}
	}

	@Override
	public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token)
	{
		// Goes straight back to the system prompt, with no rationale shown first.
		token.continuePermissionRequest();
	}
}
