/*
 * Mirrors each number from MessageStore into the contacts provider as a raw contact under the sync
 * account. Each gets a name, a phone entry and two app-specific data rows. onBind lazily builds
 * one ContactsSyncAdapter held in a static field and returns its binder. The framework's
 * onPerformSync hands the context and account to performSync, which queries raw contacts matching
 * the account and SYNC1 = number for each number. It inserts only when none match, so repeated
 * syncs don't add the same number twice.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.util.SubscriptionUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactsSyncAdapterService extends Service {
    /**
     * performSync itself reads the account type from the Account it is given, not from this
     * constant.
     */
    public static final String ACCOUNT_TYPE = "com.elvalio.itelmobiledialer";

    private static ContentResolver contentResolver;
    /**
     * Static, so every bind returns the same adapter. It keeps the first service instance as its
     * context and as the outer instance it calls back into.
     */
    private static ContactsSyncAdapter syncAdapter = null;

    public ContactsSyncAdapterService() {
        super();
        Log.i("ContactsSyncAdapterService", "ContactsSyncAdapterService constructor");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ContactsSyncAdapterService", "ContatsSyncAdapterSerice onBind function");
        Log.i("ContactsSyncAdapterService", "ContatsSyncAdapterSerice getSyncAdapter");
        // Created on the first bind only; later binds reuse it.
        if (syncAdapter == null) {
            syncAdapter = new ContactsSyncAdapter(this);
        }
        return syncAdapter.getSyncAdapterBinder();
    }

    public final class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
        private Context context ;

        public ContactsSyncAdapter(Context context) {
            // The second argument, autoInitialize, is true, so the framework can mark the account
            // syncable on an initialization request.
            super(context, true);
            Log.i("ContactsSyncAdapterService", "Sync adapter created");
            this.context = context;
        }

        /**
         * Runs on the adapter's own worker thread, where performSync's blocking provider calls may
         * run. extras, authority, provider and syncResult are not used, so nothing is recorded in
         * syncResult.
         */
        @Override
        public final void onPerformSync(Account account, Bundle extras,
                String authority, ContentProviderClient provider,
                SyncResult syncResult) {

            Log.i("ContactsSyncAdapterService", "Sync adapter called");

            try {
                // Calls into the enclosing service that first created this adapter.
                ContactsSyncAdapterService.this.performSync(this.context, account);

            } catch (OperationCanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes one query per number and at most one batch insert per number, all with the context
     * passed in.
     */
    private void performSync(Context context, Account account) throws OperationCanceledException {

        Log.i("ContactsSyncAdapterService", "ContatsSyncAdapterSerice performSync");
        // Each number is used unchanged as SYNC1 and in the custom rows, and with a "+" prefix in
        // the phone row.
        ArrayList<String> usr_nums = MessageStore.getInstance(ContactsSyncAdapterService.this).getNumbers();
        Iterator<String> it = usr_nums.iterator();

        while (it.hasNext()) {

            String number = it.next();

            String accountName = account.name;
            String accountType = account.type;
            String syncItem = number;

            // lookup contact name
            String newContactName = SubscriptionUtil.getContactName(context, syncItem);

            Log.i("ContactEngine", "Searching Contact: "+"Name: "+newContactName+" Number: "+syncItem);

            // Construct a request to find a Contact with given parameters
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            String[] projection = new String[] {
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.SYNC1
            };
            // Three placeholders, filled in order with account name, account type and number, so a
            // match needs all three.
            String selection = new StringBuilder()
                    .append(ContactsContract.RawContacts.ACCOUNT_NAME).append("= ? and ")
                    .append(ContactsContract.RawContacts.ACCOUNT_TYPE).append("= ? and ")
                    .append(ContactsContract.RawContacts.SYNC1).append("= ?")
                    .toString();
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, new String[]{accountName, accountType, syncItem}, null);
            // -1 means no raw contact matched. The loop leaves the CONTACT_ID of the last matching
            // row, and any match skips the insert.
            int rawContactId = -1;
            if (cursor != null && cursor.moveToFirst()) {
                // Iterate each entries and fetch the contact ids
                do {
                    rawContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                } while (cursor.moveToNext());
            }

            // Check if rawContactId, also that is contact id. is "-1" or not. "-1" means not present
            if (rawContactId != -1) {
                Log.i("ContactEngine", "Contact Already exists!! RawContactID: "+rawContactId);
            } else {
                // create a new contact
                Log.i("ContactEngine", "Contact not found!! inserting new contact");
                Log.i("ContactEngine", "Adding contact: " + newContactName);
                // One batch of five operations: the raw contact first, then four data rows that
                // point back to it.
                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

                // Create a Raw Contact with the account name, account type and number.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(ContactsContract.RawContacts.SYNC1, syncItem);
                operationList.add(builder.build());

                // Add Name to respective contactId.
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // Back-reference index 0 fills RAW_CONTACT_ID with the id produced by the first
                // operation in this batch, so every data row attaches to the new raw contact.
                builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newContactName);
                operationList.add(builder.build());

                // Add PhoneNumber to respective contactId.
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // The phone row stores the number with a leading "+"; SYNC1 and the custom rows
                // keep the bare number.
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + syncItem)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                operationList.add(builder.build());

                // App-specific MIME type for the call row: DATA1 holds the number, and DATA2 and
                // DATA3 hold labels built from it.
                String mimeType = "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call";

                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                        .withValue(ContactsContract.Data.DATA1, syncItem)
                        .withValue(ContactsContract.Data.DATA2, "Free Call")
                        .withValue(ContactsContract.Data.DATA3, "Free Call (" + syncItem + ")");
                operationList.add(builder.build());

                // A second app-specific MIME type for the message row, with the same DATA1 to
                // DATA3 layout.
                mimeType = "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im";

                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                        .withValue(ContactsContract.Data.DATA1, syncItem)
                        .withValue(ContactsContract.Data.DATA2, "iTel IM")
                        .withValue(ContactsContract.Data.DATA3, "IM (" + syncItem + ")");
                operationList.add(builder.build());

                try {
                    // If the batch fails, the failure is only printed and the loop moves on to the
                    // next number.
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }
    }

}
