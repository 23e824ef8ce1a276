package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Closes the message dialog; with a link, opens it first. */
final class DialogCloseListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Activity activity;
    final String link;

    DialogCloseListener(Activity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The link opens before finish. Without a link the button only closes.
        if (link != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
