/*
 * Dialog button handler that empties the activity's input field first and then dismisses the
 * activity's managed dialog with id 5.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ClearAndDismissNoPasswordListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

    ClearAndDismissNoPasswordListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.inputField.setText("");
        activity.dismissDialog(5);
    }
}
