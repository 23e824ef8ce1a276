package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class NewTopUpClickListener implements View.OnClickListener {
	final TopUpLogReportActivity activity;

	NewTopUpClickListener(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	/**
	 * A new top-up starts with a connect task; nothing else happens on the click.
	 */
	public final void onClick(View view) {
		(new ConnectTopUpTask(activity)).execute(new String[] { "" });
	}
}
