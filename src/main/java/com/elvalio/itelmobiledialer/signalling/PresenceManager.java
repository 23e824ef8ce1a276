package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.database.MessageStore;

import java.util.HashSet;
import java.util.Set;

/** Keeps the presence that subscribed contacts publish, in the subscriber table. */
public final class PresenceManager {
    private final Context context;
    /**
     * Numbers whose presence has arrived, guarded by this object's lock.
     */
    private final Set<String> subscribed = new HashSet<>();

    PresenceManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isSubscribed(String number) {
        return subscribed.contains(number);
    }

    /** Forgets a number's presence once it is no longer subscribed to. */
    public synchronized void unsubscribe(String number) {
        subscribed.remove(number);
        MessageStore.getInstance(context).deletePresence(number);
    }

    synchronized void onPresence(String number, String name, String lookupKey, int state, String note) {
        // Any number that publishes presence counts as subscribed from then on, until unsubscribe.
        subscribed.add(number);
        MessageStore.getInstance(context).savePresence(number, name, lookupKey, state, note);
    }

    /** Tells the screens that show presence to reload it. */
    public void commit() {
        // Not synchronized: it touches only the store. Called after each stored NOTIFY and once
        // when subscriptions are done.
        MessageStore.getInstance(context).notifyContactsChanged();
    }
}
