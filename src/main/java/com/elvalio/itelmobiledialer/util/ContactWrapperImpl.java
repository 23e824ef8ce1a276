/*
 * ContactPicker built on ContactsContract. Both overloads open the system picker on phone data
 * rows, and getPhoneNumber reads the number back from the URI the picker returns.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;

public class ContactWrapperImpl extends ContactPicker {

    @Override
    public final void pickContactForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }
    @Override
    public final void pickContactForResult(Fragment fragment, int requestCode) {
        // The fragment overload delivers the pick result to the fragment's onActivityResult
        // instead of the activity's.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public final String getPhoneNumber(Context context, Uri contactData) {
        // Queries the picked row with all columns, reads NUMBER from its first row, and closes the
        // cursor before returning.
        Cursor c = context.getContentResolver().query(contactData, null, null, null, null);
        c.moveToFirst();
        String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        c.close();
        return number;
    }
}
