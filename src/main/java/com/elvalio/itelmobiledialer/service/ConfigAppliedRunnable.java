package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ImageLoader;

/** On the main thread once the config is applied: the operator's icon, and word to the screen in front. */
final class ConfigAppliedRunnable implements Runnable {
    final DialerService service;

    ConfigAppliedRunnable(DialerService dialerService) {
        this.service = dialerService;
    }

    public final void run() {
        // The operator's icon loads only when the config asks for customization.
        if (SIPProvider.getConfig().enableCustomization) {
            ImageLoader.getInstance(this.service).loadIcon(this.service, true);
        }
        // Sent after the icon load is started, so screens that reread the config on CONFIG_ACTION
        // see it applied.
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(new Intent(DialerService.CONFIG_ACTION));
    }
}
