package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class CheckStatusClickListener implements View.OnClickListener {
	final TopUpLogReportActivity activity;

	CheckStatusClickListener(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		// The checked rows are read before the task starts, so the task asks about exactly this
		// selection.
		activity.selectedIds = activity.readSelectedIds();
		(new CheckTopupStatusTask(activity)).execute(new String[] { "" });
	}
}
