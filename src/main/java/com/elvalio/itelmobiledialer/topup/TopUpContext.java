package com.elvalio.itelmobiledialer.topup;

import android.view.View;

/**
 * Confirm button: sends the top-up with this screen's activity attached.
 */
final class TopUpContext implements View.OnClickListener {
	final ConfirmTopUpActivity activity;

	TopUpContext(ConfirmTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		(new SendDialerTopupTask(this)).execute(new String[] { "" });
	}
}
