package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

final class BackgroundTask extends AsyncTask {
    final DialerServiceHolder task;

    BackgroundTask(DialerServiceHolder dialerServiceHolder) {
        this.task = dialerServiceHolder;
    }

    protected final Object doInBackground(Object[] params) {
        this.task.service.sipProvider.doBackgroundWork();

        return null;
    }
}
