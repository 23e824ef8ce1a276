package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

import androidx.core.app.ActivityCompat;

final class StartCallRunnable implements Runnable {
    final DialerService service;
    final Intent intent;

    StartCallRunnable(DialerService dialerService, Intent intent) {
        this.service = dialerService;
        this.intent = intent;
    }

    public final void run() {
        if (ActivityCompat.checkSelfPermission(this.service, "android.permission.CALL_PHONE") != 0) {
            return;
        }
        this.service.startActivity(intent);
    }
}
