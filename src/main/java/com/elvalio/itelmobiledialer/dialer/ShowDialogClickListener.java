package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/** Opens one of the invite screen's dialogs. */
final class ShowDialogClickListener implements View.OnClickListener
{
	final InviteFriendsActivity activity;
	final int dialogId;

	ShowDialogClickListener(InviteFriendsActivity activity, int dialogId)
	{
		this.activity = activity;
		this.dialogId = dialogId;
	}

	/**
	 * showDialog is deprecated in the platform, so the warning is suppressed for this one call.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void onClick(View v)
	{
		// dialogId picks which of the activity's managed dialogs opens.
		activity.showDialog(dialogId);
	}
}
