/*
 * Runs the SIP provider's background work on an AsyncTask worker thread, reaching the provider
 * through the holder's service.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

final class BackgroundTask extends AsyncTask {
    final DialerServiceHolder holder;

    BackgroundTask(DialerServiceHolder dialerServiceHolder) {
        this.holder = dialerServiceHolder;
    }

    /**
     * Takes no parameters and returns null; the work happens only as a side effect on the
     * provider.
     */
    protected final Object doInBackground(Object[] params) {
        this.holder.service.sipProvider.doBackgroundWork();

        return null;
    }
}
