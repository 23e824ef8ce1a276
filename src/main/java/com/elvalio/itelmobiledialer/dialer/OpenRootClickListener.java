/*
 * Click handler on the notification screen. It opens RootActivity without a transition animation
 * and finishes the notification activity, so pressing back does not return to it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

final class OpenRootClickListener implements View.OnClickListener
{

	final NotificationActivity activity;
	
	OpenRootClickListener(NotificationActivity notificationactivity)
	{
		activity = notificationactivity;
	}
	
	@Override
	public final void onClick(View view)
	{
		Intent intent = new Intent(activity, com.elvalio.itelmobiledialer.dialer.RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
	}

}
