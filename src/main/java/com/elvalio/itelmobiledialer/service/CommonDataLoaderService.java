/*
 * Fills ContactCache's photo URI, lookup key and name maps, keyed by several spellings of each
 * contact phone number, and reloads them when contacts change. onCreate registers a
 * ContactChangeObserver and posts a load that is handed to TaskExecutor. A start intent carrying
 * RELOAD_CONTACT_DATA posts another load. loadContacts clears and refills the maps, then posts a
 * local CONTACT_LOADED_INTENT_FILTER broadcast 100 ms later. contactsLoading tells the observer
 * that a load is under way.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.contacts.ContactCache;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.itelmobiledialer.util.TaskExecutor;

public class CommonDataLoaderService extends Service {
    Handler handler;
    /**
     * Volatile because loadContacts can run on a TaskExecutor thread or the observer's callback
     * thread while the observer reads the flag. It is true only while loadContacts runs.
     */
    volatile boolean contactsLoading = false;
    /**
     * Holds this service so its onChange can read contactsLoading and call loadContacts directly.
     */
    private final ContentObserver contactObserver = new ContactChangeObserver(this);

    public void onCreate() {
        super.onCreate();
        // Handler on the main looper. The posts from onCreate and onStartCommand only hand the
        // load to TaskExecutor, and the finished-load broadcast is sent from this handler.
        this.handler = new Handler(this.getMainLooper());
        // With notifyForDescendants true, a change to any URI under Contacts.CONTENT_URI triggers
        // the observer.
        this.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactObserver);

        try {
            handler.post(() -> startLoadInBackground());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void startLoadInBackground() {
        TaskExecutor.execute(() -> loadContacts());
    }

    public void onDestroy() {
        this.getContentResolver().unregisterContentObserver(this.contactObserver);
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the presence of the RELOAD_CONTACT_DATA key matters; its value is never read. A
        // null intent, as on a sticky restart, does nothing.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("RELOAD_CONTACT_DATA")) {
            handler.post(() -> reloadContacts());
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and a fresh load.
        return Service.START_STICKY;
    }

    private void reloadContacts(){
        startLoadInBackground();
    }

    /**
     * Runs on whichever thread calls it. The maps are cleared first, so readers see empty or
     * partial maps until the loop ends.
     */
    final void loadContacts() {
        try {
            contactsLoading = true;
            ContactCache.photoUris.clear();
            ContactCache.lookupKeys.clear();
            ContactCache.names.clear();

            String[] CONTACT_PROJECTION = {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.STARRED,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            };

            // Each row of Phone.CONTENT_URI is one number, so a contact with two numbers gives two
            // rows, and both are cached.
            String where = (ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1");
            Uri CONTACT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            Cursor cursor = this.getContentResolver().query(CONTACT_URI, CONTACT_PROJECTION, where, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String contactLookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                    String contactImageUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    // Each non-empty number is stored under up to five keys so later lookups match
                    // however the number is written. Example: "+1 (555) 010-0100" is keyed as
                    // itself, "15550100100", "+15550100100", "0015550100100" and the digits of
                    // formatNumber's result.
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        ContactCache.photoUris.put(phoneNumber, contactImageUrl);
                        ContactCache.lookupKeys.put(phoneNumber, contactLookUpKey);
                        ContactCache.names.put(phoneNumber, contactName);

                        String number = phoneNumber.replaceAll("\\D", "");
                        ContactCache.photoUris.put(number, contactImageUrl);
                        ContactCache.lookupKeys.put(number, contactLookUpKey);
                        ContactCache.names.put(number, contactName);

                        number = "+" + phoneNumber.replaceAll("\\D", "");
                        ContactCache.photoUris.put(number, contactImageUrl);
                        ContactCache.lookupKeys.put(number, contactLookUpKey);
                        ContactCache.names.put(number, contactName);

                        number = "00" + phoneNumber;

                        ContactCache.photoUris.put(number.replaceAll("\\D", ""), contactImageUrl);
                        ContactCache.lookupKeys.put(number.replaceAll("\\D", ""), contactLookUpKey);
                        ContactCache.names.put(number.replaceAll("\\D", ""), contactName);

                        // A failure in formatNumber only skips this fifth key; the other four are
                        // already stored.
                        try {
                            number = RandomUtils.formatNumber(phoneNumber);
                            if (number != null && !number.isEmpty()) {
                                ContactCache.photoUris.put(number.replaceAll("\\D", ""), contactImageUrl);
                                ContactCache.lookupKeys.put(number.replaceAll("\\D", ""), contactLookUpKey);
                                ContactCache.names.put(number.replaceAll("\\D", ""), contactName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            // Delayed 100 ms on the main handler. The broadcast is sent even when the cursor was
            // null or empty, but not when the load threw.
            handler.postDelayed(() -> sendContactsLoadedBroadcast(), 100);
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Cleared in finally, so an exception never leaves the observer thinking a load is
            // still running.
            contactsLoading = false;
        }
    }

    private void sendContactsLoadedBroadcast() {
        // Receivers registered with LocalBroadcastManager for this action get this boolean extra
        // set to true.
        Intent intent = new Intent("CONTACT_LOADED_INTENT_FILTER");
        intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
