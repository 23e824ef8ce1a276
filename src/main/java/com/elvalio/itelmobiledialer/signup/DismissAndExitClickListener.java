/*
 * View click handler for a plain Dialog's button. It closes that dialog, sends a local broadcast
 * on the splash_intent action carrying an exit extra, and then finishes the SMS signup screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class DismissAndExitClickListener implements android.view.View.OnClickListener
{
	final SignupActivityWithSMS activity;
	final Dialog dialog;

	DismissAndExitClickListener(SignupActivityWithSMS activity, Dialog dialog) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// The dialog is dismissed before the activity finishes, so its window does not outlive the
		// screen.
		dialog.dismiss();

		Intent exitIntent = new Intent("splash_intent");
		exitIntent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(exitIntent);
		activity.finish();
	}
}
