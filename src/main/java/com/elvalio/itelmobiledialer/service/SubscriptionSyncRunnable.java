/*
 * Brings the presence subscriptions in line with the phone's contact numbers. Numbers kept in the
 * subscription map but no longer found among contacts are removed from the map and the subscribed
 * set, sent subscription type 1, and unsubscribed from the presence manager if subscribed. Contact
 * numbers not yet in the map are then added with their looked-up contact, put in the subscribed
 * set, and sent subscription type 0. The presence manager is committed once at the end.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.SubscriptionUtil;

import java.util.ArrayList;
import java.util.List;

final class SubscriptionSyncRunnable implements Runnable {
    final ContactsObserver observer;

    SubscriptionSyncRunnable(ContactsObserver contactsObserver) {
        this.observer = contactsObserver;
    }

    public final void run() {
        List<String> contactNumbers=new ArrayList<>(SubscriptionUtil.getContactNumbers(DialerService.appContext));
        // The keys are copied into a new list, so removals from the map do not change the list
        // being looped over. For example, with contacts {A, B} and map keys {B, C}, the removed
        // list is {C}.
        List<String> removedNumbers = new ArrayList<>(DialerService.subscriptionMap.keys());
        removedNumbers.removeAll(contactNumbers);
        for (int i = 0; i < removedNumbers.size(); i++) {
            DialerService.subscriptionMap.removeValues(removedNumbers.get(i));

            DialerService.subscribedNumbers.remove(removedNumbers.get(i));
            this.observer.service.sipProvider.sendSubscription(removedNumbers.get(i), 1);
            if (this.observer.service.presenceManager.isSubscribed(removedNumbers.get(i))) {
                this.observer.service.presenceManager.unsubscribe(removedNumbers.get(i));
                Log.i("marlow", "marlow testing sending unsubsribe" + removedNumbers.get(i));
            }
        }
        // Runs after the removals, so it subtracts the remaining keys. With the example above, {A,
        // B} minus {B} leaves {A} to subscribe.
        contactNumbers.removeAll(DialerService.subscriptionMap.keys());
        for (int i = 0; i < contactNumbers.size(); i++) {

            DialerService.subscriptionMap.add(contactNumbers.get(i), SubscriptionUtil.lookupContact(this.observer.service, contactNumbers.get(i)));

            DialerService.subscribedNumbers.add(contactNumbers.get(i));
            this.observer.service.sipProvider.sendSubscription(contactNumbers.get(i), 0);
            Log.i("marlow", "marlow testing sending subscribe" + contactNumbers.get(i));
        }
        // One commit covers every unsubscribe made in the loop above.
        this.observer.service.presenceManager.commit();
    }
}
