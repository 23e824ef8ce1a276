/*
 * Task that forces the soft keyboard open for the activity's input field and then moves focus to
 * that field.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable
{
	final SignupActivity activity;

	ShowKeyboardRunnable(SignupActivity signupActivity) {
		activity = signupActivity;
	}

	@Override
	public final void run() {
		InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null; in that case the keyboard toggle is skipped, but focus
		// is still requested below.
		if (inputMethodManager != null)
			inputMethodManager.toggleSoftInputFromWindow(activity.inputField
					.getApplicationWindowToken(),
					InputMethodManager.SHOW_FORCED, 0);
		activity.inputField.requestFocus();
	}
}
