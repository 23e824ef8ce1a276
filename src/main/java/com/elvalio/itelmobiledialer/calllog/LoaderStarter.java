/*
 * Starts or reattaches the fragment's single loader, id 0, with the fragment as callbacks;
 * onCreateView posts it to a Handler.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

final class LoaderStarter implements Runnable {

    final CallLogFragment fragment;

    LoaderStarter(CallLogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
