/*
 * Deferred task that calls SignupActivity's static restartSipProvider with the activity held by
 * the listener that created it.
 */
package com.elvalio.itelmobiledialer.signup;

final class RestartSipRunnable implements Runnable
{
	final ScheduleRestartListener listener;

	RestartSipRunnable(ScheduleRestartListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        SignupActivity.restartSipProvider(listener.activity);
    }
}
