package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

final class CountrySelectListener implements AdapterView.OnItemSelectedListener {
	final MoneyTransferActivity activity;

	CountrySelectListener(MoneyTransferActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position indexes activity.items, the list behind the country spinner.
		MoneyTransferActivity.transferDetails.countryId = activity.items.get(position).id;
		// Every selection asks the server for that country's bank list, including the one the
		// spinner reports on first layout.
		new MoneyTransferActivity.CodeRequestTask(activity, MoneyTransferActivity.CodeRequestTask.BANK_LIST).execute();
	}

	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
