package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** The operator's pushed messages, newest first. */
public class NotificationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private NotificationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);
		ListView list = findViewById(R.id.notification_list);
		// The empty view shows while the adapter has no rows, including before the first load.
		list.setEmptyView(findViewById(R.id.notification_empty));
		adapter = new NotificationAdapter(this);
		list.setAdapter(adapter);
		View open = findViewById(R.id.open_app);
		open.setOnClickListener(new OpenRootClickListener(this));
		// inside RootActivity's tab the app is open already
		open.setVisibility(getParent() == null ? View.VISIBLE : View.GONE);
		// The only loader of this screen; id 0 is what onCreateLoader receives.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	/** A long press copies the message. */
	final void onItemLongClick(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
		// Copied as plain text under the label "message".
		Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new NotificationCursorLoader(this, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.swapCursor(null);
	}

	static final class NotificationItemHolder
	{
		NotificationActivity activity;
		TextView title;
		TextView body;
		TextView date;
	}

	private static final class NotificationAdapter extends CursorAdapter
	{
		private final NotificationActivity activity;

		NotificationAdapter(NotificationActivity activity)
		{
			// Starts without a cursor; onLoadFinished swaps one in.
			super(activity, null, 0);
			this.activity = activity;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View row = activity.getLayoutInflater().inflate(R.layout.notification_row, parent, false);
			NotificationItemHolder holder = new NotificationItemHolder();
			holder.activity = activity;
			holder.title = row.findViewById(R.id.notification_title);
			holder.body = row.findViewById(R.id.notification_body);
			holder.date = row.findViewById(R.id.notification_date);
			row.setTag(holder);
			return row;
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor)
		{
			NotificationItemHolder holder = (NotificationItemHolder) row.getTag();
			// Columns are read by name; getColumnIndexOrThrow throws if the loader's cursor lacks
			// one.
			String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
			holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			holder.body.setText(body);
			// The date column is milliseconds since the epoch, shown as day, short month, year and
			// 24-hour time.
			holder.date.setText(DateFormat.format("dd MMM yyyy, HH:mm", cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
			// Set on every bind, so a recycled row copies its current body and not an earlier one.
			row.setOnLongClickListener(new NotificationLongClickListener(holder, body));
		}
	}
}
