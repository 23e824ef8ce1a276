/*
 * Keeps a queue of subscription requests keyed by increasing ids, and runs a loop that sends each
 * queued entry through provider.sendSubscription on every pass, about every three seconds, until
 * removeSubscription drops its id. On start, run() waits for DialerService.subscriptionMap. It
 * then queues either batches for every number in that map or only the changes from
 * DialerService.subscribedNumbers, along with a "*" entry, and enters the send loop.
 * addSubscription may be called from other threads and interrupts the loop so that new entries go
 * out promptly. stopSubscriptions() clears running, interrupts and joins.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SubscriptionThread extends Thread {

    private SIPProvider provider;

    public SubscriptionThread(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Sorted by id, so each pass sends entries in the order they were queued; iterating the map
     * needs its own lock, which the send loop holds only while copying it.
     */
    private SortedMap<Integer, SubscriptionEntry> subscriptions =
            Collections.synchronizedSortedMap(new TreeMap<Integer, SubscriptionEntry>());
    private final AtomicInteger subscriptionCounter = new AtomicInteger(); // ids come from this and the caller's thread
    private volatile boolean running = false;

    final void removeSubscription(int id) {
        this.subscriptions.remove(Integer.valueOf(id));
        Log.i("arefin", "arefin: removing sub " + String.valueOf(id));
    }

    final void addSubscription(int type, String payload) {
        this.subscriptions.put(Integer.valueOf(this.subscriptionCounter.incrementAndGet()),
                new SubscriptionEntry(type, payload));
        if (this.running) {
            // If the send loop is sleeping, the interrupt ends that sleep; otherwise its next
            // sleep throws at once. Either way the rest of the pass is skipped and a new pass
            // starts with the new entry.
            interrupt();
        }
    }

    @Override
    public final void run() {
        this.running = true;

        while (DialerService.subscriptionMap == null) {
            try {
                synchronized (DialerService.subscriptionLock) {
                    DialerService.subscriptionLock.wait(100L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A non-empty subscribedNumbers means an earlier run already subscribed, so only the
        // differences are queued; otherwise every number in the map is queued in batches.
        if (DialerService.subscribedNumbers != null && DialerService.subscribedNumbers.size() != 0) {
            refreshSubscriptionList();
        } else {
            DialerService.subscribedNumbers = new ArrayList(DialerService.subscriptionMap.keys());
            queueSubscriptionBatches(DialerService.subscriptionMap.keys());
            // With an empty map no batch is queued, so the "*" entry becomes the only request.
            if (this.subscriptions.size() == 0) {
                this.subscriptions.put(Integer.valueOf(this.subscriptionCounter.incrementAndGet()),
                        new SubscriptionEntry(0, "*"));
            }
        }

        sendPendingSubscriptions();
    }

    private void refreshSubscriptionList() {
        this.subscriptions.put(Integer.valueOf(this.subscriptionCounter.incrementAndGet()),
                new SubscriptionEntry(0, "*"));

        // Example: map keys {A,B,C} and subscribedNumbers [A,D] give new numbers [B,C], which are
        // queued and appended, and removed numbers [D], which are dropped from subscribedNumbers
        // and queued below as type 1 entries.
        ArrayList subscriptionList = new ArrayList(DialerService.subscriptionMap.keys());
        ArrayList currentList = new ArrayList(DialerService.subscribedNumbers);
        subscriptionList.removeAll(DialerService.subscribedNumbers);
        queueSubscriptionBatches(new HashSet(subscriptionList));

        DialerService.subscribedNumbers.addAll(subscriptionList);
        currentList.removeAll(DialerService.subscriptionMap.keys());
        DialerService.subscribedNumbers.removeAll(currentList);

        for (int i = 0; i < currentList.size(); i++) {
            this.subscriptions.put(Integer.valueOf(this.subscriptionCounter.incrementAndGet()),
                    new SubscriptionEntry(1, (String) currentList.get(i)));
            if (this.provider.presenceManager.isSubscribed((String) currentList.get(i))) {
                this.provider.presenceManager.unsubscribe((String) currentList.get(i));
            }
        }
    }

    private void queueSubscriptionBatches(Set<String> subscriptionList) {
        StringBuilder payloadBatched = new StringBuilder();
        for (String payload : subscriptionList) {
            StringBuilder singlePayload =
                    buildSubscriptionPayload(payload, DialerService.subscriptionMap.getValues(payload));
            // The check leaves out the trailing ';', so a batch stays at or under 375 characters
            // unless one entry alone is longer. Example: a 350-character batch plus a 30-character
            // entry gives 380, so the 350 characters are queued and the entry starts a new batch.
            // If the very first entry reaches 375, an empty batch is queued, which the send loop
            // skips.
            if (payloadBatched.length() + singlePayload.length() < 375) {
                payloadBatched.append(singlePayload).append(";");
            } else {
                this.subscriptions.put(Integer.valueOf(this.subscriptionCounter.incrementAndGet()),
                        new SubscriptionEntry(0, payloadBatched.toString()));
                payloadBatched.setLength(0);
                // start the next batch with the entry that did not fit
                payloadBatched.append(singlePayload).append(";");
            }
        }

        if (payloadBatched.length() != 0) {
            this.subscriptions.put(Integer.valueOf(this.subscriptionCounter.incrementAndGet()),
                    new SubscriptionEntry(0, payloadBatched.toString()));
        }
    }

    /**
     * Builds "dev1","dev2"<aor> from the device list and the aor. Any exception, such as one from
     * a null list, is logged, and whatever was built so far is returned.
     */
    private static StringBuilder buildSubscriptionPayload(String aor, List<String> devices) {
        StringBuilder payload = new StringBuilder();
        try {
            Iterator<String> iterator = devices.iterator();
            while (iterator.hasNext()) {
                String device = iterator.next();
                if (payload.length() != 0) {
                    payload.append(",");
                }
                payload.append("\"").append(device).append("\"");
            }
            payload.append("<").append(aor).append(">");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload;
    }

    private synchronized void sendPendingSubscriptions() {
        while (this.running) {
            try {
                // After the one-second wait the pass goes ahead even if still unregistered.
                if (!SIPProvider.registered) {
                    Thread.sleep(1000L);
                }

                SortedMap<Integer, SubscriptionEntry> subscriptionsCopy;
                synchronized (this.subscriptions) { // other threads add and remove meanwhile
                    subscriptionsCopy = new TreeMap(this.subscriptions);
                }
                // An empty queue means every request has been removed by id. subscribedNumbers is
                // then reset to the map's keys, and onSubscriptionsDone() is called again on each
                // pass for as long as the queue stays empty.
                if (subscriptionsCopy.size() == 0) {
                    DialerService.subscribedNumbers.clear();
                    DialerService.subscribedNumbers.addAll(DialerService.subscriptionMap.keys());
                    this.provider.onSubscriptionsDone();
                }

                Iterator<Map.Entry<Integer, SubscriptionEntry>> iterator =
                        subscriptionsCopy.entrySet().iterator();
                while (iterator.hasNext()) {
                    if (this.running == false) {
                        break;
                    }

                    Map.Entry<Integer, SubscriptionEntry> mapEntry = iterator.next();
                    SubscriptionEntry subscriptionEntry = mapEntry.getValue();

                    // Entries are not removed after sending, so each one is resent on every pass
                    // until removeSubscription(id) drops it.
                    if (subscriptionEntry.payload.length() != 0) {
                        this.provider.sendSubscription(subscriptionEntry.payload, subscriptionEntry.type,
                                mapEntry.getKey());

                        Log.i("arefin",
                                "arefin testing sending subscription" + subscriptionEntry.payload + " and type "
                                        + subscriptionEntry.type);
                        // Spaces the sends 30 ms apart; an interrupt here abandons the rest of the
                        // pass, and the catch below lets the loop start again from a fresh copy.
                        Thread.sleep(30L);
                        Log.i("arefin", "arefin: sending sub " + String.valueOf(mapEntry.getKey()));
                    }
                }

                Thread.sleep(3000L);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopSubscriptions() { // not synchronized: the sending loop holds the lock while it runs
        if (this.running) {
            this.running = false;
            interrupt();
            try {
                join();
                Log.d("MobileDialer", getName() + " exited successully.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e("arefin", "interrupted while joining " + getName());
            }
        }
    }

    /**
     * Type 0 carries batches of numbers and the "*" entry; type 1 carries a single number dropped
     * from the map.
     */
    private final class SubscriptionEntry {
        int type;
        String payload;

        public SubscriptionEntry(int type, String payload) {
            super();
            this.type = type;
            this.payload = payload;
        }
    }
}
