/*
 * Keeps the contact-picking list of ConfirmDialogue to a single checked row. Checking a row sets
 * its index in the dialogue's checkedStates, clears every other index and redraws the list, while
 * unchecking clears only its own index; ConfirmClickListener later reads these states.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;
import android.widget.CompoundButton;

final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ConfirmDialogue.ContactAdapter adapter;
    final int position;

    ContactCheckListener(ConfirmDialogue.ContactAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ConfirmDialogue.ContactViewHolder holder = (ConfirmDialogue.ContactViewHolder) ((View) buttonView.getParent()).getTag();
        // Checking the row whose number equals pickedNumber takes the else branch and clears its
        // state instead. With states [true, false], checking row 1 gives [false, true].
        if (isChecked && !this.adapter.dialogue.pickedNumber.equals(holder.number)) {
            this.adapter.dialogue.checkedStates.set(this.position, true);

            for (int i = 0; i < this.adapter.dialogue.checkedStates.size(); ++i) {
                if (i != this.position) {
                    this.adapter.dialogue.checkedStates.set(i, false);
                }
            }

            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter.dialogue.checkedStates.set(this.position, false);
        }
    }
}
