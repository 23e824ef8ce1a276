package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.EditText;

/**
 * Gathers the sender details and password, then starts the transfer request.
 */
final class SendClickListener implements View.OnClickListener {
	final ConfirmFragment fragment;
	final EditText passwordField;

	SendClickListener(ConfirmFragment fragment, EditText passwordField) {
		this.fragment = fragment;
		this.passwordField = passwordField;
	}

	public final void onClick(View v) {
		// Every field is overwritten from the form, including empty ones.
		TransferDetails details = MoneyTransferActivity.transferDetails;
		details.firstName = fragment.firstName.getText().toString();
		details.lastName = fragment.lastName.getText().toString();
		details.email = fragment.email.getText().toString();
		details.senderEmail = fragment.senderEmail.getText().toString();
		details.address = fragment.address.getText().toString();
		details.city = fragment.city.getText().toString();
		// The password is kept in the shared details until reset() clears it.
		details.password = passwordField.getText().toString();
		new MoneyTransferActivity.CodeRequestTask((MoneyTransferActivity) fragment.getActivity(),
				MoneyTransferActivity.CodeRequestTask.TRANSFER).execute();
	}
}
