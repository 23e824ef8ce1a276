package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class DismissAndExitClickListener implements android.view.View.OnClickListener
{
	final SignupActivityWithSMS activity;
	final Dialog d;

	DismissAndExitClickListener(SignupActivityWithSMS activity, Dialog dialog) {
		this.d = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		d.dismiss();

		Intent exitIntent = new Intent("splash_intent");
		exitIntent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(exitIntent);
		activity.finish();
	}
}
