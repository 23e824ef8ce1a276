package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;

/** The account's card recharges as the billing server recorded them, fetched off the main thread. */
public class RechargeHistoryActivity extends BaseActivity {
    final ArrayList<RechargeRecord> records = new ArrayList<RechargeRecord>();
    ListView historyList;
    TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_history);
        historyList = (ListView) findViewById(R.id.recharge_history_list);
        statusView = (TextView) findViewById(R.id.recharge_history_status);
        // The status view stands in for the list while the list has no rows, so one view carries
        // the empty, refused and not-reached texts.
        historyList.setEmptyView(statusView);
        SharedPreferences account = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The fetcher fills records on its own thread and reports through this Handler, made on
        // the main thread. Missing credentials go out as empty strings.
        new Thread(new RechargeHistoryFetcher(this, new Handler(), 1, account.getString("username", ""),
                account.getString("password", ""), records, new HistoryResultListener(this))).start();
    }

    /** On the main thread, once the fetcher is done. */
    void showResult(int result) {
        // Only 4 sets the adapter. The "empty" text then shows only when the reply held no
        // recharges of the asked type.
        if (result == 4) {
            statusView.setText(R.string.recharge_history_empty);
            historyList.setAdapter(new ArrayAdapter<RechargeRecord>(this, android.R.layout.simple_list_item_1, records));
        } else if (result == 3) {
            statusView.setText(R.string.recharge_history_refused);
        } else {
            statusView.setText(R.string.recharge_history_not_reached);
        }
    }
}
