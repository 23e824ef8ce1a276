/*
 * Validates the form, then sends the amount request. It refuses with a toast while no
 * operator-list reply has been stored. Otherwise it starts the task, whose reply arrives later as
 * an amount broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SubmitClickListener implements View.OnClickListener {
	final MobileTopUpActivity activity;

	SubmitClickListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		if (!activity.validateInput())
			return;
		if (activity.topUpEngine.operatorList == null) {
			Toast.makeText(activity, 
                    R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
		} else {
			(new SubmitTopUpTask(this)).execute(new String[] { "" });
		}
	}
}
