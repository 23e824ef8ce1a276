package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.data.DatabaseHelper;
import com.elvalio.itelmobiledialer.data.Presence;

import java.util.HashMap;

public final class PresenceCache {
    private static PresenceCache instance;
    private int loadState = -1;
    private PresenceLoaderCallbacks callbacks;
    DatabaseHelper database;
    private Context context;
    private androidx.loader.a.a loaderManager;

    private HashMap <Long, Presence> byId = null;
    private HashMap<String, Presence> byNumber = null;

    private PresenceCache(Context context, androidx.loader.a.a loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.database = DatabaseHelper.getInstance(this.context);
        this.byId = new HashMap<>();
        this.byNumber = new HashMap<>();
        this.callbacks = new PresenceLoaderCallbacks();
        this.loaderManager.a(6276, this.callbacks);
    }

    public static PresenceCache getInstance(Context context, androidx.loader.a.a loaderManager) {
        if (instance == null) {
            instance = new PresenceCache(context, loaderManager);
            return instance;
        }
        if (instance.loadState == -1) {
            instance.loaderManager.b(6276, instance.callbacks);
            return instance;
        }
        return instance;
    }

    final class PresenceLoaderCallbacks implements androidx.loader.a.a.a_2 {
        // Lets the cursor loader reach the owning cache
        final PresenceCache presenceCache = PresenceCache.this;

        private PresenceLoaderCallbacks() {
        }

        @Override
        public final void a(androidx.loader.content.c loader, Object obj) {
            Cursor cursor = (Cursor) obj;
            if (6276 == loader.j()) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Presence presence = new Presence();
                        presence.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        presence.number = cursor.getString(cursor.getColumnIndex("number"));
                        presence.type = cursor.getInt(cursor.getColumnIndex("presencestate"));
                        presence.content = cursor.getString(cursor.getColumnIndex("presencenote"));

                        synchronized (byId) {
                            byId.put((long)presence.id, presence);
                        }
                        synchronized (byNumber) {
                            byNumber.put(presence.number, presence);
                        }
                    }while (cursor.moveToNext());
                }
                PresenceCache.this.loadState = 0;
            }
        }

        @Override
        public final androidx.loader.content.c<Cursor> c_(int id) {
            PresenceCache.this.loadState = 1;
            return new PresenceCursorLoader(this, PresenceCache.this.context);
        }

        @Override
        public final void a(androidx.loader.content.c loader) {
            if (6276 == loader.j()) {
                PresenceCache.this.loadState = -1;
                PresenceCache.this.byId.clear();
                PresenceCache.this.byNumber.clear();
            }
        }
    }
}
