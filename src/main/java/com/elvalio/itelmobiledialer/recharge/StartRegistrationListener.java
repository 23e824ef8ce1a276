package com.elvalio.itelmobiledialer.recharge;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;

/** OK on a recharge result: the service registers again, so the switch reports the new balance. */
final class StartRegistrationListener implements DialogInterface.OnClickListener {
    final RechargeClient.RechargeTask task;

    StartRegistrationListener(RechargeClient.RechargeTask task) {
        this.task = task;
    }

    /**
     * The extra's presence is the command; its value is empty. CommandReceiver hears it on
     * COMMAND_ACTION.
     */
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(DialerService.COMMAND_ACTION);
        intent.putExtra("send_register", "");
        // The context comes from the task's dialog, so alertDialog must be set by the time OK is
        // clicked.
        LocalBroadcastManager.getInstance(this.task.alertDialog.getContext()).sendBroadcast(intent);
    }
}
