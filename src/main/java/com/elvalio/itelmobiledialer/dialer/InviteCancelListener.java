/*
 * Cancel listener for invite dialogs that stores its InviteFriendsActivity but takes no action
 * when a dialog is cancelled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class InviteCancelListener implements DialogInterface.OnCancelListener
{
	final InviteFriendsActivity activity;
	
	InviteCancelListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
	}
}
