/*
 * Loads the stored top-up log on the loader's background thread and hands the cursor to the log
 * screen by writing it into the activity's cursor field as well as returning it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.MessageStore;

final class TopUpLogCursorLoader extends AbstractCursorLoader {
	final TopUpLogReportActivity activity;
	
	TopUpLogCursorLoader(TopUpLogReportActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}
	
	@Override
	public final Cursor loadInBackground() {
		return loadCursor();
	}
	
	@Override
	public final Cursor loadCursor() {
		try {
			// If the query throws SQLException, the field keeps its previous cursor, and that
			// cursor is what gets returned.
			activity.cursor = MessageStore.getInstance(getContext()).queryTopUpLogs();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (activity.cursor != null) {
			activity.cursor.getCount();
			registerObserver(activity.cursor, MessageStore.TOP_UP_LOG_URI);
		}
		
		return activity.cursor;
	}
}
