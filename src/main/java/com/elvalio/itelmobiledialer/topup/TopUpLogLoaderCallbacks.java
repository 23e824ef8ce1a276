package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

final class TopUpLogLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
	final TopUpLogReportActivity activity;

	TopUpLogLoaderCallbacks(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TopUpLogCursorLoader(activity, activity);
	}

	public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each new cursor is regrouped by the date column before the list redraws.
		activity.adapter.changeCursor(data, "date");
		activity.adapter.notifyDataSetChanged();
	}

	public final void onLoaderReset(Loader<Cursor> loader) {
		// On reset the cursor is dropped, so the adapter keeps no cursor that the loader is about
		// to close.
		activity.adapter.changeCursor(null, "date");
		activity.adapter.notifyDataSetChanged();
	}
}
