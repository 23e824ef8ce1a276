/*
 * On a dialog button click, it completes the invite with the activity's current selection and then
 * closes the activity, whichever button was pressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class InviteFinishClickListener implements DialogInterface.OnClickListener
{
	final InviteFriendsActivity activity;
	
	InviteFinishClickListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		InviteFriendsActivity.finishInvite(activity, activity.selection);
		activity.finish();
	}
}
