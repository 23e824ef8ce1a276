package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

/**
 * The cancel button returns RESULT_CANCELED with no result intent and closes the dialog.
 */
final class ConfirmCancelListener implements View.OnClickListener {
    final ConfirmDialogue dialogue;

    ConfirmCancelListener(ConfirmDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public void onClick(View view) {
        dialogue.setResult(Activity.RESULT_CANCELED);
        dialogue.finish();
    }
}
