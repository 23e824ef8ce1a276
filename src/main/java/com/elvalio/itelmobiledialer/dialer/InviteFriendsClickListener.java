/*
 * On a dialog button click, it passes the activity's current selection to inviteFriends and then
 * finishes the activity, whichever button was chosen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class InviteFriendsClickListener implements DialogInterface.OnClickListener
{
	final InviteFriendsActivity activity;
	
	InviteFriendsClickListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		InviteFriendsActivity.inviteFriends(activity, activity.selection);
		activity.finish();
	}
}
