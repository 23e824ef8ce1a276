package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** The phone's contacts in tests (Robolectric has no contacts provider): contacts and their numbers in SQLite. */
public final class TestContacts extends ContentProvider {
    /**
     * Static so the helpers below can reach the database; each onCreate replaces it, so install
     * must run before add, isStarred or synced.
     */
    private static SQLiteDatabase db;
    /** The cursors its queries returned, and whether one ran on the main thread. */
    public static final List<Cursor> cursors = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static volatile boolean queriedOnMainThread;

    public static void install() {
        Robolectric.buildContentProvider(TestContacts.class).create(ContactsContract.AUTHORITY);
    }

    /** A contact with lookup key "lk" + id and its numbers. */
    public static void add(long id, String name, int starred, String... numbers) {
        // Columns in table order: _id, display_name, lookup, photo_thumb_uri (null), starred,
        // has_phone_number (always 1 here).
        db.execSQL("insert into contacts values (?, ?, ?, null, ?, 1)", new Object[]{id, name, "lk" + id, starred});
        for (String number : numbers) {
            db.execSQL("insert into phones (contact_id, data1, data2) values (?, ?, 2)", new Object[]{id, number});
        }
    }

    public static boolean isStarred(long id) {
        // simpleQueryForLong throws when no contact has this id, so this only works for ids that
        // add created.
        return db.compileStatement("select starred from contacts where _id = " + id).simpleQueryForLong() == 1;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every install starts with empty tables.
        db = SQLiteDatabase.create(null);
        cursors.clear();
        queriedOnMainThread = false;
        db.execSQL("create table contacts (_id integer primary key, display_name text, lookup text,"
                + " photo_thumb_uri text, starred integer, has_phone_number integer)");
        db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text, data2 integer, data3 text)");
        db.execSQL("create table raw_contacts (_id integer primary key, account_name text, account_type text,"
                + " contact_id integer, sync1 text)");
        db.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype text,"
                + " data1 text, data2 text, data3 text)");
        // Each phone row carries its contact's columns, with photo_thumb_uri renamed to photo_uri.
        db.execSQL("create view phone_view as select phones.*, display_name, lookup, photo_thumb_uri as photo_uri,"
                + " starred, has_phone_number from phones join contacts on contact_id = contacts._id");
        return true;
    }

    /** What a sync adapter wrote: "mimetype|data1" of each data row of the raw contacts with this sync1. */
    public static List<String> synced(String sync1) {
        List<String> rows = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("select mimetype || '|' || data1 from data join raw_contacts"
                + " on raw_contact_id = raw_contacts._id where sync1 = ? order by data._id", new String[]{sync1})) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    /** contacts[/filter/TEXT], data/phones[/ID], phone_lookup/NUMBER and raw_contacts. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // Exact text match on data1, so a number stored as "+880 1711-000002" is found only by
        // that same text.
        if (path.get(0).equals("phone_lookup")) {
            return db.query("phone_view", projection, "data1 = ?", new String[]{path.get(1)}, null, null, null);
        }
        String table = path.get(0).equals("data") ? "phone_view"
                : path.get(0).equals("contacts") || path.get(0).equals("raw_contacts") ? path.get(0) : null;
        if (table == null) {
            return null;
        }
        // For phones/ID the caller's selection and args are replaced, not combined.
        if (path.size() == 3 && path.get(1).equals("phones")) {
            selection = "_id = ?";
            args = new String[]{path.get(2)};
        }
        if (path.size() == 3 && path.get(1).equals("filter")) {
            // The caller's selection is wrapped in parentheses so an "or" in it stays inside the
            // "and". The filter text must be the last arg because its ? comes last. For example,
            // "starred = ?" with ["1"] and filter "Ka" becomes "(starred = ?) and display_name
            // like ..." with ["1", "Ka"].
            selection = (selection == null ? "" : "(" + selection + ") and ") + "display_name like '%' || ? || '%'";
            List<String> all = new java.util.ArrayList<>(args == null ? List.of() : Arrays.asList(args));
            all.add(path.get(2));
            args = all.toArray(new String[0]);
        }
        // Sticky: once a query runs on the main looper it stays true until the next onCreate.
        queriedOnMainThread |= android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
        // The sort order is used with COLLATE LOCALIZED removed.
        Cursor cursor = db.query(table, projection, selection, args, null, null, sort == null ? null : sort.replace("COLLATE LOCALIZED", ""));
        // Every returned cursor is kept so tests can check that the caller closed it.
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The uri is ignored: every update goes to contacts, and Contacts.CONTENT_URI observers
        // are notified so they reload.
        int count = db.update("contacts", values, selection, args);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The first path segment names the table; if db.insert fails, the appended id is -1.
        return android.content.ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
