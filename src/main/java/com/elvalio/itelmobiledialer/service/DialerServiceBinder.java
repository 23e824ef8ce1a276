/*
 * Wraps a bindService connection to DialerService and lets callers block until the connection
 * delivers the service object. bind() and unbind() toggle the bound flag. DialerServiceConnection
 * sets service and notifies lock, and getService waits on that lock.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public final class DialerServiceBinder {
    volatile DialerService service = null;
    volatile boolean bound = false;
    private Context context = null;
    /**
     * Monitor shared with DialerServiceConnection, which notifies it after setting service.
     */
    Object lock = new Object();
    private ServiceConnection connection = new DialerServiceConnection(this);

    public DialerServiceBinder(Context context) {
        this.context = context;
    }

    public final DialerServiceBinder bind() {
        if (!this.bound) {
            Log.d("DialerServiceBinder", "Requested for binding service");
            this.context.bindService(new Intent(this.context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
            bound = true;
            Log.d("DialerServiceBinder", "Requested for binding service");
        }

        return this;
    }

    public final void unbind() {
        if (this.bound) {
            this.context.unbindService(this.connection);
            this.bound = false;
            Log.d("DialerServiceBinder", "Service unbinded");
        }
    }

    /**
     * Returns null at once when not bound. Otherwise it waits up to 1 s per step, rechecks
     * service, and gives up after 20 steps, about 20 s, returning null. It must not be called on
     * the main thread, which delivers onServiceConnected.
     */
    public final DialerService getService() {
        if (this.bound) {
            Log.d("DialerServiceBinder", "Get bounded service");
            int counter = 0;

            while (this.service == null) {
                Log.d("DialerServiceBinder", "Service not yet connected");
                synchronized(this.lock) {
                    try {
                        this.lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag and returns whatever service holds, possibly
                        // null.
                        Thread.currentThread().interrupt();
                        return this.service;
                    }
                }

                ++counter;
                if (counter == 20) {
                    return this.service;
                }
            }
            Log.d("DialerServiceBinder", "Returning service object");
            return this.service;
        } else {
            return null;
        }
    }

}
