package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** Keeps the choices of the input screen and asks for the amount. */
final class NextClickListener implements View.OnClickListener {
	/**
	 * The same input screen supplies the spinners and field read on each click.
	 */
	final InputFragment fragment;

	NextClickListener(InputFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		// With no service selected the click does nothing and nothing is stored.
		if (fragment.serviceSpinner.getSelectedItem() == null) {
			return;
		}
		// The choices go into the shared transfer details before the amount dialog opens.
		TransferDetails details = MoneyTransferActivity.transferDetails;
		details.operator = fragment.operatorSpinner.getSelectedItem().toString();
		details.service = fragment.serviceSpinner.getSelectedItem().toString();
		details.recipient = fragment.recipientField.getText().toString();

		MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(R.string.money_amount);
		dialog.setContentView(R.layout.money_amount_dialog);
		dialog.findViewById(R.id.money_get_quote).setOnClickListener(
				new QuoteClickListener(activity, (EditText) dialog.findViewById(R.id.money_amount)));
		// Stored before show(), so it is already set when the quote button can be pressed.
		AmountRequestState.dialog = dialog;
		dialog.show();
	}
}
