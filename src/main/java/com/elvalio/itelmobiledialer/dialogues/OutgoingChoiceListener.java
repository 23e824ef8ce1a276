package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

/**
 * There is one per button: throughApp is true for the app call and false for the normal phone
 * call.
 */
final class OutgoingChoiceListener implements DialogInterface.OnClickListener {
    final OutgoingCallDialogue dialogue;
    final boolean throughApp;

    OutgoingChoiceListener(OutgoingCallDialogue dialogue, boolean throughApp) {
        this.dialogue = dialogue;
        this.throughApp = throughApp;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogue.call(throughApp);
    }
}
