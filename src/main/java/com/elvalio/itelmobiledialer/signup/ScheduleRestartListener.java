/*
 * Dialog button handler that does not restart at once. It posts a RestartSipRunnable to a Handler
 * on the current thread, so the restart runs after the click has finished.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.os.Handler;

final class ScheduleRestartListener implements DialogInterface.OnClickListener {
        final SignupActivity activity;

    ScheduleRestartListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new Handler().post(new RestartSipRunnable(this));
    }
}
