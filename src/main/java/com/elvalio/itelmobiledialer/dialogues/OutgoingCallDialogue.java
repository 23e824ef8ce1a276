package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** A number dialled in the phone's dialer: call it through the app, or as a normal phone call. */
public class OutgoingCallDialogue extends Activity {
    String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The number arrives in the "phonenumber" extra.
        number = getIntent().getStringExtra("phonenumber");
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.call_through_app, number))
                .setPositiveButton(R.string.call_with_app, new OutgoingChoiceListener(this, true))
                .setNegativeButton(R.string.call_normally, new OutgoingChoiceListener(this, false))
                .setOnCancelListener(new OutgoingCancelListener(this))
                .show();
    }

    /** Through the app: the service calls it. Normally: the service has the phone call it, and the app lets it pass. */
    final void call(boolean throughApp) {
        if (throughApp) {
            // Through the app: the number goes to the running service by local broadcast, under
            // "startcall".
            Intent intent = new Intent(DialerService.COMMAND_ACTION);
            intent.putExtra("startcall", number);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // The skip broadcast goes first and is limited to this package. The service is then
            // started with "call_normally" and the number.
            sendBroadcast(new Intent(DialerService.SKIP_OUTGOING_ACTION).setPackage(getPackageName()));
            startService(new Intent(this, DialerService.class).putExtra("call_normally", number));
        }
        // Either way the dialogue closes once the choice has been sent.
        finish();
    }
}
