package com.elvalio.itelmobiledialer.recharge;

import android.app.ProgressDialog;
import android.content.Context;

/** A spinning wait dialog with a message. */
final class MessageProgressDialog extends ProgressDialog {

    MessageProgressDialog(Context context, String message) {
        super(context);
        // Indeterminate: no progress value is known, only that work is running.
        setIndeterminate(true);
        setMessage(message);
    }
}
