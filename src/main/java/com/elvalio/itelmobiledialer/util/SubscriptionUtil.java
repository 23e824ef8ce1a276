package com.elvalio.itelmobiledialer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.elvalio.itelmobiledialer.data.ContactNumber;
import com.elvalio.itelmobiledialer.database.MessageStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** Looks up the phone's contacts for the numbers the app deals with. */
public final class SubscriptionUtil {

    private SubscriptionUtil() {
    }

    private static Cursor lookup(Context context, String number, String column) {
        // A null or empty number skips the query; callers treat null as no contact.
        if (number == null || number.length() == 0) {
            return null;
        }
        // Encoding keeps "+", "#" and spaces inside one path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return context.getContentResolver().query(uri, new String[]{column}, null, null, null);
    }

    private static String lookupString(Context context, String number, String column) {
        Cursor cursor = lookup(context, number, column);
        if (cursor == null) {
            return null;
        }
        try {
            // When several contacts share a number, only the first row counts. The cursor is
            // closed on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The contact's name for a number, or null when no contact has it. */
    public static String getContactName(Context context, String number) {
        return lookupString(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The contact's photo for a number, or null. */
    public static Bitmap getContactImage(Context context, String number) {
        // A contact without a photo has a null PHOTO_URI, which gives null here.
        String photo = lookupString(context, number, PhoneLookup.PHOTO_URI);
        if (photo == null) {
            return null;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(photo));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The name the presence roster shows for a number: the contact's name, else the number. */
    public static String lookupContact(Context context, String number) {
        String name = getContactName(context, number);
        return name == null ? number : name;
    }

    /** Every phone number in the contacts, digits only. */
    public static Collection<String> getContactNumbers(Context context) {
        // The LinkedHashSet drops numbers that reduce to the same digits, such as "+880 1711" and
        // "8801711", and keeps the provider's order.
        LinkedHashSet<String> numbers = new LinkedHashSet<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A null number becomes empty and is skipped, like any entry with no digits.
                String digits = cursor.getString(0) == null ? "" : cursor.getString(0).replaceAll("\\D", "");
                if (digits.length() > 0) {
                    numbers.add(digits);
                }
            }
            cursor.close();
        }
        return numbers;
    }

    /** The numbers of one contact, each with its type label; status 1 marks the app's users. */
    public static ArrayList<ContactNumber> getPhoneNumbers(Context context, String contactId) {
        ArrayList<ContactNumber> numbers = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // contactId is passed as a selection argument, not spliced into the SQL text.
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return numbers;
        }
        // Read once per call, not once per row.
        List<String> appUsers = MessageStore.getInstance(context).getNumbers();
        while (cursor.moveToNext()) {
            ContactNumber number = new ContactNumber();
            number.number = cursor.getString(0);
            // LABEL is used only for the custom type; other types get the platform's localized
            // name.
            number.type = Phone.getTypeLabel(context.getResources(), cursor.getInt(1), cursor.getString(2));
            // The match is exact on digits. "+880 1711 000001" matches "8801711000001", but the
            // national form "01711000001" does not.
            number.status = number.number != null && appUsers.contains(number.number.replaceAll("\\D", "")) ? 1 : 0;
            numbers.add(number);
        }
        cursor.close();
        return numbers;
    }

    public static boolean isFavorite(Context context, String contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        if (cursor == null) {
            return false;
        }
        try {
            // STARRED is 1 for a favourite. A contact that does not exist counts as not a
            // favourite.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }
}
