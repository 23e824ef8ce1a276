package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Starts the given call intent as an activity from the service, but only if the CALL_PHONE
 * permission is granted.
 */
final class StartCallRunnable implements Runnable {
    final DialerService service;
    final Intent intent;

    StartCallRunnable(DialerService dialerService, Intent intent) {
        this.service = dialerService;
        this.intent = intent;
    }

    public final void run() {
        if (ActivityCompat.checkSelfPermission(this.service, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the intent is dropped silently, with no request and no error
            // shown.
            return;
        }
        this.service.startActivity(intent);
    }
}
