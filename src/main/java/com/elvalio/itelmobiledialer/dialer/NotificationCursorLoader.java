/*
 * Loads the notification cursor from MessageStore in loadInBackground. It then registers that
 * cursor with the notifications URI through the base class's registerObserver.
 */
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
	public final Cursor loadInBackground()
	{
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor()
	{
		Cursor cursor = null;
		// A SQLException is only printed, and the loader then returns null, which callers must
		// treat as no data.
		try
		{
			cursor = MessageStore.getInstance(getContext()).getNotifications();
		}
		catch(SQLException sqlexception)
		{
			sqlexception.printStackTrace();
		}
		// Only a real cursor is registered and logged; its count is written to the log under the
		// notification tag.
		if(cursor != null)
		{
			registerObserver(cursor, MessageStore.NOTIFICATIONS_URI);
			Log.i("notification", (new StringBuilder("count: ")).append(cursor.getCount()).toString());
		}
		return cursor;
	}
}
