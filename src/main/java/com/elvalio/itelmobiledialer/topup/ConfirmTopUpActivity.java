package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public final class ConfirmTopUpActivity extends BaseActivity {
	TopUpEngine topUpEngine;
	String mobileNumber;
	int selectedOperator;
	Handler handler;
	private TopUpResultReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_confirm);
		handler = new Handler();
		topUpEngine = TopUpEngine.getInstance(this);
		Intent intent = getIntent();
		mobileNumber = intent.getStringExtra("mobile");
		// Keep the key opeartor_index as written, since the sender uses the same spelling; a
		// mismatched key silently gives 0.
		selectedOperator = intent.getIntExtra("opeartor_index", 0);
		int countryIndex = intent.getIntExtra("country_index", 0);
		int serviceIndex = intent.getIntExtra("service_index", 0);

		// The indexes are positions in the engine's lists as the previous screen saw them, so
		// these lists must still be the same.
		OperatorList operatorList = topUpEngine.operatorList;
		AmountResponse amount = topUpEngine.amountResponse;
		((TextView) findViewById(R.id.topup_confirm_details)).setText(getString(R.string.topup_confirm_details,
				topUpEngine.countryList.countries.get(countryIndex).getName(),
				operatorList.operators.get(selectedOperator).getName(),
				operatorList.services.get(selectedOperator).get(serviceIndex).getName(),
				mobileNumber,
				amount.topUpAmount + " " + operatorList.currency,
				amount.orgCost + " " + amount.systemCurrency));
		findViewById(R.id.topup_confirm_button).setOnClickListener(new TopUpContext(this));

		receiver = new TopUpResultReceiver(this);
		IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP");
		// From API 33 the flag keeps the receiver closed to other apps' broadcasts; older versions
		// have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate; the receiver must not outlive the screen.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
