package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/**
 * Log rows grouped under date headers; view type 0 is a row and type 1 is a header.
 */
final class TopUpLogAdapter extends DateGroupedCursorAdapter {
	private final Context context;

	TopUpLogAdapter(Context context, Cursor cursor) {
		super(cursor, "date");
		this.context = context;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the headers are disabled, so the list must ask isEnabled for each
		// position.
		return false;
	}

	// date headers cannot be selected
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}

	// the topupid of a row
	final String getTopUpId(int position) {
		// The read below uses the cursor right after getItem(position), so keep that order.
		getItem(position);
		return cursor.getString(cursor.getColumnIndex("topupid"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean header = getItemViewType(position) == 1;
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(context).inflate(header ? android.R.layout.simple_list_item_1
					: android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
		if (header) {
			// Header texts are looked up by list position, not by cursor row.
			view.setText(headers.get(position));
		} else {
			// The row is read from the cursor right after getItem(position), in that order.
			getItem(position);
			view.setText(context.getString(R.string.topup_log_row,
					cursor.getString(cursor.getColumnIndex("number")),
					cursor.getString(cursor.getColumnIndex("amount")),
					cursor.getInt(cursor.getColumnIndex("status"))));
		}
		return view;
	}
}
