package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** Asks for the user's password to confirm the transfer. */
final class ConfirmClickListener implements View.OnClickListener {
	final ConfirmFragment fragment;

	ConfirmClickListener(ConfirmFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		Dialog dialog = new Dialog(fragment.getActivity());
		dialog.setTitle(R.string.money_password);
		dialog.setContentView(R.layout.money_password_dialog);
		// The send listener reads the password field of this same dialog.
		dialog.findViewById(R.id.money_send).setOnClickListener(
				new SendClickListener(fragment, (EditText) dialog.findViewById(R.id.money_password)));
		// Kept static so the transfer result can close it or keep it open. dialogShowing records
		// that it is up.
		ConfirmFragment.dialog = dialog;
		MoneyTransferActivity.dialogShowing = true;
		dialog.show();
	}
}
