package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** The quote, the recipient's details and the confirmation with the user's password. */
public final class ConfirmFragment extends Fragment {
	/** The password dialog; a transfer answered with status 2 leaves it open. */
	static Dialog dialog;
	EditText firstName, lastName, email, senderEmail, address, city;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.money_confirm, container, false);
		// transferDetails, connector.bankList and quote must all be filled before this fragment
		// shows, because the quote line reads all three.
		TransferDetails details = MoneyTransferActivity.transferDetails;
		((TextView) view.findViewById(R.id.money_quote)).setText(getString(R.string.money_quote,
				details.amount, MoneyTransferActivity.connector.bankList.currency, details.recipient,
				details.operator, details.service, MoneyTransferActivity.quote.orgCost,
				MoneyTransferActivity.quote.smsCost));
		// The recipient fields are kept as fields. SendClickListener gets the fragment, not the
		// values.
		firstName = view.findViewById(R.id.money_first_name);
		lastName = view.findViewById(R.id.money_last_name);
		email = view.findViewById(R.id.money_email);
		senderEmail = view.findViewById(R.id.money_sender_email);
		address = view.findViewById(R.id.money_address);
		city = view.findViewById(R.id.money_city);
		view.findViewById(R.id.money_confirm).setOnClickListener(new ConfirmClickListener(this));
		return view;
	}
}
