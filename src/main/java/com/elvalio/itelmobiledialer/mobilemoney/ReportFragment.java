package com.elvalio.itelmobiledialer.mobilemoney;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The money-transfer log: id, number, amount, status and date of each stored transfer. */
public final class ReportFragment extends Fragment {
	private ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The whole layout is the list, and it is returned as the view.
		list = (ListView) inflater.inflate(R.layout.money_report, container, false);
		showTransfers();
		return list;
	}

	void showTransfers() {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		ArrayList<String> rows = new ArrayList<String>();
		// The query runs on the calling thread. An empty result gives an empty list.
		Cursor cursor = MessageStore.getInstance(getActivity()).queryTransactions();
		while (cursor.moveToNext()) {
			// Status 0 means paid, 1 pending, and any other value failed.
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			rows.add(getString(R.string.money_report_row,
					cursor.getString(cursor.getColumnIndexOrThrow("transactionid")),
					cursor.getString(cursor.getColumnIndexOrThrow("number")),
					cursor.getString(cursor.getColumnIndexOrThrow("amount")),
					getString(status == 0 ? R.string.money_paid : status == 1 ? R.string.money_pending
							: R.string.money_failed),
					format.format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date"))))));
		}
		// Each row is copied into a string first, so the cursor can be closed before the adapter
		// is built.
		cursor.close();
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
