/*
 * Watches contact changes and, while the provider is registered and instant messaging is enabled
 * or no config is loaded, posts a subscription sync to the service handler. It records the change
 * time each time it acts, and starts a sync only when the last sync is older than the service's
 * sync interval.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class ContactsObserver extends ContentObserver {
    final DialerService service;

    ContactsObserver(DialerService dialerService) {
        // No handler is given, so onChange is called directly rather than being posted to a
        // looper.
        super(null);
        this.service = dialerService;
    }

    public final boolean deliverSelfNotifications() {
        return true;
    }

    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // A null config is treated as IM enabled, so contact changes are still tracked before
        // config loads.
        if (this.service.config == null || this.service.config.IM) {
            if (this.service.sipProvider != null && SIPProvider.registered) {
                this.service.lastChangeTime = System.currentTimeMillis();
                // Throttle subscription syncs to at most one per interval
                if (this.service.lastChangeTime - this.service.lastSyncTime > this.service.syncInterval) {
                    this.service.handler.post(new SubscriptionSyncRunnable(this));
                    // The sync time is taken after posting, so the interval counts from when the
                    // sync was queued, not from when it runs.
                    this.service.lastSyncTime = System.currentTimeMillis();
                }
            }
        }
    }
}
