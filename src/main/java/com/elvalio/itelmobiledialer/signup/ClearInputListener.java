/*
 * Dialog button handler that only empties the activity's input field. It does not dismiss or
 * change any dialog itself.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ClearInputListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

    ClearInputListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.inputField.setText("");
    }
}
