package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

/**
 * Dismissing without a choice only closes the dialogue. No call is made.
 */
final class OutgoingCancelListener implements DialogInterface.OnCancelListener {
    final OutgoingCallDialogue dialogue;

    OutgoingCancelListener(OutgoingCallDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialogue.finish();
    }
}
