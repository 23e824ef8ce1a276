package com.elvalio.itelmobiledialer.util;

import android.app.Application;

/** Holds the running application for the session; cleared when it terminates. */
public final class AppSessionHolder {
    /**
     * Created eagerly, so getInstance never returns null and needs no lock.
     */
    private static final AppSessionHolder instance = new AppSessionHolder();
    private Application application;

    private AppSessionHolder() {
    }

    public static AppSessionHolder getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier application; passing null clears the holder.
     */
    public void setApplication(Application application) {
        this.application = application;
    }
}
