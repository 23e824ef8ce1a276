package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;

public final class TopUpLogReportActivity extends BaseActivity {
	TopUpEngine topUpEngine;
	// the topupids of the rows whose status is asked
	String[] selectedIds = new String[0];
	Handler handler;
	Cursor cursor;
	StatusRequester statusRequester;
	ListView logList;
	TopUpLogAdapter adapter;
	private CheckStatusReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_log_report);
		handler = new Handler();
		topUpEngine = TopUpEngine.getInstance(this);
		statusRequester = new StatusRequester(this);
		logList = (ListView) findViewById(R.id.topup_log_list);
		// Multiple choice lets several rows be checked for one status request.
		logList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new TopUpLogAdapter(this, null);
		logList.setAdapter(adapter);
		findViewById(R.id.topup_check_status_button).setOnClickListener(new CheckStatusClickListener(this));
		findViewById(R.id.topup_new_button).setOnClickListener(new NewTopUpClickListener(this));

		receiver = new CheckStatusReceiver(this);
		IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Loader 0: the callbacks hand each new cursor of the log to the adapter.
		LoaderManager.getInstance(this).initLoader(0, null, new TopUpLogLoaderCallbacks(this));
	}

	String[] readSelectedIds() {
		ArrayList<String> ids = new ArrayList<String>();
		SparseBooleanArray checked = logList.getCheckedItemPositions();
		// The array also holds toggled-off positions with false, so valueAt is tested; it is null
		// when no choice mode is set.
		for (int i = 0; checked != null && i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				// Positions become topupids through the adapter's current cursor, so the list and
				// the cursor must match.
				ids.add(adapter.getTopUpId(checked.keyAt(i)));
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// leaving the log logs out of the top-up server
		new Thread(new CheckStatusRunnable(this)).start();
		super.onDestroy();
	}
}
