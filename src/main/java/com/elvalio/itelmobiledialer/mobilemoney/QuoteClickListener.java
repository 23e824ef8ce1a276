package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.EditText;

/**
 * Starts the amount request from the amount dialog.
 */
final class QuoteClickListener implements View.OnClickListener {
	final MoneyTransferActivity activity;
	final EditText amountField;

	QuoteClickListener(MoneyTransferActivity activity, EditText amountField) {
		this.activity = activity;
		this.amountField = amountField;
	}

	public final void onClick(View v) {
		// The amount is kept as typed, only trimmed. It is not checked here.
		MoneyTransferActivity.transferDetails.amount = amountField.getText().toString().trim();
		// Set before the task starts, so the flag is already true when the task runs.
		AmountRequestState.retryPending = true;
		new MoneyTransferActivity.CodeRequestTask(activity, MoneyTransferActivity.CodeRequestTask.AMOUNT).execute();
	}
}
