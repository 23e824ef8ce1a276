/*
 * Long-press handler for a notification row. It passes the row's text, fixed when the listener was
 * built, to the owning activity's onItemLongClick.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

final class NotificationLongClickListener implements View.OnLongClickListener
{

	final String text;
	final com.elvalio.itelmobiledialer.dialer.NotificationActivity.NotificationItemHolder holder;
	
	NotificationLongClickListener(com.elvalio.itelmobiledialer.dialer.NotificationActivity.NotificationItemHolder notificationitemholder, String s)
	{
		holder = notificationitemholder;
		text = s;
	}
	
	@Override
	public final boolean onLongClick(View view)
	{
		holder.activity.onItemLongClick(text);
        // Returning false leaves the long press unconsumed.
        return false;
	}

}
