/*
 * Dialog button handler that uses SignupActivity's static sendToService helper to send the service
 * a request of type voicecall.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class VoiceCallClickListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

    VoiceCallClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SignupActivity.sendToService(activity, "requesttype", "voicecall");
    }
}
