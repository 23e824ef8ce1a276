/*
 * Dialog button handler that posts a new SignupRequestRunnable of the plain signup activity to a
 * Handler on the current thread, so the request starts after the click returns.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.os.Handler;

final class PostSignupRequestListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;
	
	PostSignupRequestListener(SignupActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		new Handler().post(activity.new SignupRequestRunnable());
	}
}
