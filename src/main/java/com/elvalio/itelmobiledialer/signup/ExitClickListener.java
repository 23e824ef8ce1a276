/*
 * Dialog button handler that passes the stored activity to SignupActivity's static exitApp helper
 * when the button is pressed.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ExitClickListener implements android.content.DialogInterface.OnClickListener
{
    final SignupActivity activity;

    ExitClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SignupActivity.exitApp(activity);
    }
}
