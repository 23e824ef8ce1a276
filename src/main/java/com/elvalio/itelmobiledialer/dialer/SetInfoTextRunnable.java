/*
 * Sets the activity's info label to the text captured at construction; because it changes a view,
 * it must run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SetInfoTextRunnable implements Runnable
{
	final InviteFriendsActivity activity;
	final CharSequence info;
	
	SetInfoTextRunnable(InviteFriendsActivity activity, CharSequence charsequence) {
		this.activity = activity;
		info = charsequence;                  
	}
	
	@Override
	public final void run()
	{
		TextView t = (TextView)activity.findViewById(R.id.info);
		t.setText(info);
	}
}
