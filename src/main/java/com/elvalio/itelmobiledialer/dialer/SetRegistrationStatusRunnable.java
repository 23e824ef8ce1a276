/*
 * Sets the registration status image's background to the drawable resource id captured at
 * construction; because it changes a view, it must run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SetRegistrationStatusRunnable implements Runnable
{
	final InviteFriendsActivity activity;
	final int icon;
	
	SetRegistrationStatusRunnable(InviteFriendsActivity activity, int icon) {
		this.activity = activity;
		this.icon = icon;                  
	}
	
	@Override
	public final void run()
	{
		ImageView i = (ImageView) activity.findViewById(R.id.registration_status);
		i.setBackgroundResource(icon);
	}
}
