/*
 * When the SMS dialog is cancelled, it removes that dialog from the activity's managed dialogs, so
 * the next show builds it anew.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RemoveDialogCancelListener implements DialogInterface.OnCancelListener
{
	final InviteFriendsActivity activity;
	
	RemoveDialogCancelListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.removeDialog(InviteFriendsActivity.DIALOG_SMS);
	}
}
