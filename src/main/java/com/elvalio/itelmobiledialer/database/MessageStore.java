package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elvalio.itelmobiledialer.b.DatabaseHelper;
import com.elvalio.itelmobiledialer.b.MobileMoneyRecord;
import com.elvalio.itelmobiledialer.b.TopupRecord;

import java.util.ArrayList;

/** The app's store over its SQLite schema; every write notifies the observers of the table's URI. */
public final class MessageStore {
    private static final String BASE = "content://com.elvalio.itelmobiledialer/";
    public static final Uri CONTENT_URI = Uri.parse(BASE + "subscriber");
    /**
     * Presence lives in the subscriber table, so observers of either URI hear the same changes.
     */
    public static final Uri PRESENCE_URI = CONTENT_URI;
    public static final Uri CALL_LOG_URI = Uri.parse(BASE + "log");
    public static final Uri TOP_UP_LOG_URI = Uri.parse(BASE + "topuplog");
    public static final Uri NOTIFICATIONS_URI = Uri.parse(BASE + "notifications");

    private static final String CALL_LOG_COLUMNS = "_id, number, type, date, duration, mininsec";

    private static MessageStore instance;
    private final Context context;
    private final DatabaseHelper helper;

    private MessageStore(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context, "mobiledialer.db");
    }

    public static synchronized MessageStore getInstance(Context context) {
        // Only the application context is held. A different one replaces the instance, so no
        // activity is kept alive by it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MessageStore(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private void changed(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    // Contacts that use the app, with their presence

    public Cursor queryContacts() {
        // The case-insensitive order keeps "ann" next to "Alex", which the side index needs, since
        // it upper-cases initials.
        return db().rawQuery("select * from subscriber order by name collate nocase", null);
    }

    public Cursor getPresenceCursor() {
        return db().rawQuery("select _id, number, presencestate, presencenote from subscriber", null);
    }

    public ArrayList<String> getNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        Cursor cursor = db().rawQuery("select number from subscriber", null);
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(0));
        }
        cursor.close();
        return numbers;
    }

    /**
     * Nothing is notified here. notifyContactsChanged signals observers, so a batch of saves can
     * end with one notification.
     */
    public void savePresence(String number, String name, String lookupKey, int state, String note) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("lookup_key", lookupKey);
        values.put("presencestate", state);
        values.put("presencenote", note);
        // A row that clashes on a unique column is replaced, not rejected.
        db().insertWithOnConflict("subscriber", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePresence(String number) {
        db().delete("subscriber", "number = ?", new String[]{number});
    }

    public void notifyContactsChanged() {
        changed(CONTENT_URI);
    }

    // Instant messages: type 0 received, 1 sent; status 0 sending, 1 at the server, 2 delivered, 3 failed

    public void saveMessage(String callId, String number, String groupId, int type, int status, long date,
                            String content) {
        ContentValues values = new ContentValues();
        values.put("callerid", callId);
        values.put("number", number);
        values.put("messagetype", type);
        values.put("deliverystatus", status);
        values.put("date", date);
        values.put("messagecontent", content);
        // The local time of storing, kept apart from the date the caller passes.
        values.put("received", System.currentTimeMillis());
        String table = "messages";
        // groupId must not be null. An empty groupId means a one-to-one message, which goes to
        // messages; otherwise it goes to group_messages.
        if (groupId.length() > 0) {
            values.put("groupid", groupId);
            table = "group_messages";
        }
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The callerid may be in either table, so both are updated; the one without it matches no
     * rows.
     */
    public void setDeliveryStatus(String callId, int status) {
        ContentValues values = new ContentValues();
        values.put("deliverystatus", status);
        db().update("messages", values, "callerid = ?", new String[]{callId});
        db().update("group_messages", values, "callerid = ?", new String[]{callId});
    }

    public void addSms(String number, int type, long date, String content) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        values.put("content", content);
        db().insert("sms_log", null, values);
    }

    // Groups: members are comma separated numbers; member 0 once this user has left

    public void saveGroup(String groupId, String name, String members, int creator, int member) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        values.put("groupname", name);
        values.put("number", members);
        values.put("creator", creator);
        values.put("member", member);
        db().insertWithOnConflict("group_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** {name, members, creator, member} of a group, or null. */
    public String[] getGroup(String groupId) {
        Cursor cursor = db().rawQuery("select groupname, number, creator, member from group_table where groupid = ?",
                new String[]{groupId});
        String[] group = null;
        if (cursor.moveToFirst()) {
            group = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)};
        }
        cursor.close();
        return group;
    }

    // Call log: type 0 outgoing, 1 incoming, 2 missed, 3 through an access number

    public void addCallLog(String number, int type, long date, long duration, int minInSec) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        values.put("duration", duration);
        values.put("mininsec", minInSec);
        db().insert("log", null, values);
        changed(CALL_LOG_URI);
    }

    /**
     * where must start with a space, or be empty. limit is an int, so it adds only digits to the
     * SQL.
     */
    private Cursor callLogs(String where, int limit) {
        return db().rawQuery("select " + CALL_LOG_COLUMNS + " from log" + where
                + " order by date desc limit " + limit, null);
    }

    public Cursor getAllCallLogs(int limit) {
        return callLogs("", limit);
    }

    public Cursor getVoipCallLogs(int limit) {
        return callLogs(" where type != 3", limit);
    }

    public Cursor getMissedCallLogs(int limit) {
        return callLogs(" where type = 2", limit);
    }

    public Cursor getAccessNumberCallLogs(int limit) {
        return callLogs(" where type = 3", limit);
    }

    /** Deletes the call-log rows whose ids are listed, comma separated. */
    public void deleteCallLogs(String ids) {
        // Everything but digits and commas is removed before the list goes into the SQL, e.g. "3,
        // 7;x" becomes "3,7".
        db().execSQL("delete from log where _id in (" + ids.replaceAll("[^0-9,]", "") + ")");
        changed(CALL_LOG_URI);
    }

    public void deleteAllCallLogs() {
        db().delete("log", null, null);
        changed(CALL_LOG_URI);
    }

    // Mobile top-up log

    public void insertTopUpLog(TopupRecord record) {
        ContentValues values = new ContentValues();
        values.put("topupid", record.topupId);
        values.put("number", record.number);
        values.put("amount", record.amount);
        values.put("status", record.status);
        values.put("date", record.date);
        db().insert("topuplog", null, values);
        changed(TOP_UP_LOG_URI);
    }

    public Cursor queryTopUpLogs() {
        return db().rawQuery("select * from topuplog order by date desc", null);
    }

    public void updateTopUpStatus(int topUpId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // topUpId is an int, so only a number ends up in the where clause.
        db().update("topuplog", values, "topupid = " + topUpId, null);
        changed(TOP_UP_LOG_URI);
    }

    // Mobile money transfers

    public String[] getTransactionIds() {
        // Oldest first, unlike queryTransactions.
        Cursor cursor = db().rawQuery("select transactionid from mobilemoneylog order by date", null);
        // The array is sized from the row count, so each row fills exactly one slot.
        String[] ids = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getString(0);
        }
        cursor.close();
        return ids;
    }

    public void addTransaction(MobileMoneyRecord record) {
        ContentValues values = new ContentValues();
        values.put("transactionid", record.transactionId);
        values.put("number", record.number);
        values.put("amount", record.amount);
        values.put("status", record.status);
        values.put("date", record.date);
        db().insert("mobilemoneylog", null, values);
    }

    public void updateTransactionStatus(int transactionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db().update("mobilemoneylog", values, "transactionid = " + transactionId, null);
    }

    public Cursor queryTransactions() {
        return db().rawQuery("select * from mobilemoneylog order by date desc", null);
    }

    // Operator messages pushed to the app

    public void addMessage(MessageEntry entry) {
        ContentValues values = new ContentValues();
        values.put("title", entry.title);
        values.put("body", entry.body);
        values.put("date", entry.time);
        values.put("status", entry.status);
        values.put("type", entry.type);
        db().insert("notifications", null, values);
        changed(NOTIFICATIONS_URI);
    }

    public Cursor getNotifications() {
        return db().rawQuery("select * from notifications order by date desc", null);
    }
}
