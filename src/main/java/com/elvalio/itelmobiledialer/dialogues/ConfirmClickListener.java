/*
 * Handles the confirm tap of a ConfirmDialogue. It reads the dialogue's "Action" parameter and
 * writes a matching "Return Action" extra into the dialogue's result intent, adding the operator
 * code or the picked number for those actions. It finishes the dialogue with RESULT_OK only when
 * the dialogue's shouldClose flag is set. All state lives on the dialogue and is shared with
 * ContactCheckListener, whose checkbox changes fill checkedStates before this runs.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
    final ConfirmDialogue dialogue;

    ConfirmClickListener(ConfirmDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public final void onClick(View view) {
        // Actions that don't reach the operator-code or contact-picking branches leave shouldClose
        // as the dialogue already had it, so whether those dialogues close depends on its earlier
        // value.
        if (this.dialogue.dialogParams.get("Action").equals("Exit")) {
            this.dialogue.resultIntent.putExtra("Return Action", "Exit");
        } else if (this.dialogue.dialogParams.get("Action").equals("CredentialAlert")) {
            this.dialogue.resultIntent.putExtra("Return Action", "CredentialAlert");
        } else if (this.dialogue.dialogParams.get("Action").equals("ConnectToNetworkAlert")) {
            // The returned action differs from the request here: callers receive
            // "ConnectToNetworkAlert_Connect", not "ConnectToNetworkAlert".
            this.dialogue.resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
        } else if (this.dialogue.dialogParams.get("Action").equals("OperatorCodeAlert")) {
            // An empty operator code keeps the dialogue open and adds nothing to the intent, so
            // the user can type one and tap again.
            if (this.dialogue.operatorCodeInput.getText().toString().length() > 0) {
                this.dialogue.resultIntent.putExtra("Return Action", "OperatorCodeAlert");
                this.dialogue.resultIntent.putExtra("Operator Code", this.dialogue.operatorCodeInput.getText().toString());
                if (!this.dialogue.shouldClose) {
                    this.dialogue.shouldClose = true;
                }
            } else {
                this.dialogue.shouldClose = false;
            }
        } else if (this.dialogue.dialogParams.get("Action").equals("SignUpPinAlert")) {
            this.dialogue.resultIntent.putExtra("Return Action", "SignUpPinAlert");
        } else if (this.dialogue.dialogParams.get("Action").equals("SignUpConfirmAlert")) {
            this.dialogue.resultIntent.putExtra("Return Action", "SignUpConfirmAlert");
        } else if (this.dialogue.dialogParams.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
            this.dialogue.resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
        } else if (this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForText") || this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForInvite") || this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForCall") || this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForAjuraNumber") || this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            // Only the first checked index counts; ContactCheckListener clears the other indices
            // whenever one is checked. With checkedStates [false, true, false], pickedNumber
            // becomes contactNumbers.get(1).
            for (int i = 0; i < this.dialogue.checkedStates.size(); ++i) {
                if (this.dialogue.checkedStates.get(i)) {
                    this.dialogue.pickedNumber = this.dialogue.contactNumbers.get(i);
                    break;
                }
            }
            // If no entry is checked, pickedNumber keeps whatever value it held before, so the
            // dialogue stays open only when that value is empty.
            if (this.dialogue.pickedNumber.length() == 0) {
                this.dialogue.shouldClose = false;
            } else {
                this.dialogue.shouldClose = true;
                if (this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForText")) {
                    this.dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");
                } else if (this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForInvite")) {
                    this.dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");
                } else if (this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForCall")) {
                    this.dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");
                } else if (this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
                    this.dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
                } else if (this.dialogue.dialogParams.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
                    this.dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
                }

                // The number goes out under "NumberPicked" alongside the matching contact-picking
                // "Return Action".
                this.dialogue.resultIntent.putExtra("NumberPicked", this.dialogue.pickedNumber);
            }
        }

        // This is the only place this listener closes the dialogue; a dialogue left open keeps any
        // extras already put on its result intent for the next tap.
        if (this.dialogue.shouldClose) {
            this.dialogue.setResult(Activity.RESULT_OK, this.dialogue.resultIntent);
            this.dialogue.finish();
        }

    }
}
