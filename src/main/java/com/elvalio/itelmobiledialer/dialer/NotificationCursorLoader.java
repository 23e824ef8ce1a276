package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.MessageStore;

final class NotificationCursorLoader extends AbstractCursorLoader
{

	final NotificationActivity activity;

	NotificationCursorLoader(NotificationActivity notificationactivity, Context context)
	{
		super(context);
		activity = notificationactivity;
	}

	@Override
	public final Object loadInBackground()
	{
		return loadCursorInBackground();
	}

	@Override
	public final Cursor loadCursorInBackground()
	{
		Cursor cursor = null;
		try
		{
			cursor = MessageStore.getInstance(getContext()).getNotifications();
		}
		catch(SQLException sqlexception)
		{
			sqlexception.printStackTrace();
		}
		if(cursor != null)
		{
			observe(cursor, MessageStore.NOTIFICATIONS_URI);
			Log.i("notification", (new StringBuilder("count: ")).append(cursor.getCount()).toString());
		}
		return cursor;
	}
}
