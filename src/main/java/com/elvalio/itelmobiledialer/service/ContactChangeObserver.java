/*
 * Reloads the service's contact cache when contacts change, calling loadContacts on its own
 * callback thread. It skips the call while contactsLoading shows a load is already running.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

final class ContactChangeObserver extends ContentObserver {
    final CommonDataLoaderService service;

    ContactChangeObserver(CommonDataLoaderService service) {
        // With no handler, onChange is not posted to the main thread.
        super(null);
        this.service = service;
    }

    public final void onChange(boolean selfChange) {
        try {
            super.onChange(selfChange);
            if(!this.service.contactsLoading) {
                this.service.loadContacts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final boolean deliverSelfNotifications() {
        return true;
    }
}
