/*
 * On any button click, it drops the managed SMS dialog from the activity, so the dialog is built
 * anew when shown again.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RemoveDialogClickListener implements DialogInterface.OnClickListener
{
	final InviteFriendsActivity activity;
	
	RemoveDialogClickListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(InviteFriendsActivity.DIALOG_SMS);
	}
}
