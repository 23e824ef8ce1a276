package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** A message shown over whatever is on screen (KEY_DIALOG_TITLE, KEY_DIALOG_MESSAGE, KEY_DIALOG_LINK). */
public class DialogActivity extends Activity {
    public enum DialogType {
        MESSAGE_FROM_FCM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = getIntent().getStringExtra("KEY_DIALOG_LINK");
        // Both OK and a cancel (back or a touch outside) finish the activity, so it never stays
        // open after its dialog is gone.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("KEY_DIALOG_TITLE"))
                .setMessage(getIntent().getStringExtra("KEY_DIALOG_MESSAGE"))
                .setPositiveButton(R.string.ok_button, new DialogCloseListener(this, null))
                .setOnCancelListener(new DialogCloseListener(this, null));
        // The open-link button appears only when a link was passed.
        if (link != null) {
            builder.setNeutralButton(R.string.open_link, new DialogCloseListener(this, link));
        }
        builder.show();
    }
}
