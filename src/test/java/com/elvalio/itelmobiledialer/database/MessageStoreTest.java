package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.b.MobileMoneyRecord;
import com.elvalio.itelmobiledialer.b.TopupRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MessageStore store = MessageStore.getInstance(context);

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void callLogsArePagedByTypeAndDeleted() {
        // An array so the anonymous observer can change the count.
        final int[] changes = {0};
        context.getContentResolver().registerContentObserver(MessageStore.CALL_LOG_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        store.addCallLog("1001", 0, 1000, 65, 60);
        store.addCallLog("1002", 1, 2000, 10, 60);
        store.addCallLog("1003", 2, 3000, 0, 60);
        store.addCallLog("1004", 3, 4000, 30, 30);
        // Observers run on the main looper, so it must be idled before counting; each add notifies
        // once.
        ShadowLooper.idleMainLooper();
        assertEquals(4, changes[0]);

        // A limit of 2, newest date first.
        assertEquals(List.of("1004", "1003"), column(store.getAllCallLogs(2), "number"));
        assertEquals(List.of("1003"), column(store.getMissedCallLogs(50), "number"));
        // Types 0 to 2 are listed; type 3 is not.
        assertEquals(List.of("1003", "1002", "1001"), column(store.getVoipCallLogs(50), "number"));
        // The type 3 row keeps its last argument, 30, in mininsec.
        assertEquals(List.of("30"), column(store.getAccessNumberCallLogs(50), "mininsec"));

        List<String> ids = column(store.getAllCallLogs(50), "_id");
        // Ids go as one comma-separated string; ids 0 and 2 are 1004 and 1002, so 1003 and 1001
        // remain.
        store.deleteCallLogs(ids.get(0) + "," + ids.get(2));
        assertEquals(List.of("1003", "1001"), column(store.getAllCallLogs(50), "number"));
        store.deleteAllCallLogs();
        assertEquals(0, store.getAllCallLogs(50).getCount());
    }

    @Test
    public void topUpAndTransferLogsKeepTheirStatus() {
        store.insertTopUpLog(new TopupRecord(77, "8801711000000", "50 BDT", 1, 5000));
        store.updateTopUpStatus(77, 2);
        Cursor topUps = store.queryTopUpLogs();
        assertTrue(topUps.moveToFirst());
        assertEquals("8801711000000", topUps.getString(topUps.getColumnIndexOrThrow("number")));
        assertEquals("50 BDT", topUps.getString(topUps.getColumnIndexOrThrow("amount")));
        assertEquals(2, topUps.getInt(topUps.getColumnIndexOrThrow("status")));
        topUps.close();

        store.addTransaction(new MobileMoneyRecord(11, "2547000", "10 KES", 2, 100));
        store.addTransaction(new MobileMoneyRecord(12, "2547001", "20 KES", 2, 200));
        // A status change keeps the transaction among the returned ids, which come back as strings
        // in insert order.
        store.updateTransactionStatus(12, 0);
        assertArrayEquals(new String[]{"11", "12"}, store.getTransactionIds());
    }

    @Test
    public void pushedMessagesAreListedNewestFirst() {
        MessageEntry first = new MessageEntry();
        first.title = "Offer";
        first.body = "Half price calls";
        // Times 10 and 20: the later one, second, is listed first.
        first.time = 10;
        MessageEntry second = new MessageEntry();
        second.title = "News";
        second.body = "See http://example.test";
        second.time = 20;
        second.type = 1;
        store.addMessage(first);
        store.addMessage(second);
        Cursor cursor = store.getNotifications();
        assertTrue(cursor.moveToFirst());
        assertEquals("See http://example.test", cursor.getString(cursor.getColumnIndexOrThrow("body")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        assertTrue(cursor.moveToNext());
        assertEquals("Offer", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        cursor.close();
    }

    @Test
    public void aVersionFiveDatabaseGainsTheNotificationsTable() {
        context.deleteDatabase("old.db");
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", 0, null);
        old.execSQL("create table log(_id integer primary key autoincrement, number text not null, "
                + "type integer not null, date integer not null, duration integer not null, mininsec integer default 60)");
        // A version 5 file with only the log table; opening it through DatabaseHelper must create
        // notifications.
        old.setVersion(5);
        old.close();
        SQLiteDatabase db = new com.elvalio.itelmobiledialer.b.DatabaseHelper(context, "old.db").getWritableDatabase();
        db.execSQL("insert into notifications(body, date) values('hi', 1)");
        assertEquals(1, db.rawQuery("select * from notifications", null).getCount());
    }

    @Test
    public void anUpgradeWhoseRowCopyFailsKeepsTheRows() {
        context.deleteDatabase("v1.db");
        SQLiteDatabase old = context.openOrCreateDatabase("v1.db", 0, null);
        old.execSQL("create table log(_id integer primary key autoincrement, number text not null, "
                + "type integer not null, date integer not null, duration integer not null)");
        old.execSQL("insert into log(number, type, date, duration) values('1001', 0, 5, 60)");
        old.execSQL("create table subscriber(_id integer, number text, name text, lookup_key text, "
                + "presencestate integer, presencenote text)");
        old.setVersion(1);
        old.close();
        // Opening it through DatabaseHelper runs the upgrade, and the row must still be there
        // afterwards.
        SQLiteDatabase db = new com.elvalio.itelmobiledialer.b.DatabaseHelper(context, "v1.db").getWritableDatabase();
        assertEquals(List.of("1001"), column(db.rawQuery("select number from log", null), "number"));
    }
}
