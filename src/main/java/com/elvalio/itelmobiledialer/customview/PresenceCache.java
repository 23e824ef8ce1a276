/*
 * Keeps one process-wide, in-memory copy of the presence rows, indexed both by id and by number,
 * and fills it from a cursor loader. The first getInstance call builds the instance and starts
 * loader 6276. PresenceLoaderCallbacks creates a PresenceCursorLoader over the MessageStore. Each
 * finished load clears both maps, refills them from the cursor, marks the cache as loaded and runs
 * the load listener. Later getInstance calls restart the loader only when no load is alive.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.data.Presence;

import java.util.HashMap;

public final class PresenceCache {
    private static PresenceCache instance;
    /**
     * -1 means no loader has been created or it was reset, 1 means a loader was created, and 0
     * means a load has finished. getInstance restarts the loader only at -1.
     */
    private int loadState = -1;
    private PresenceLoaderCallbacks callbacks;
    MessageStore database;
    private Context context;
    private LoaderManager loaderManager;

    /**
     * Both maps hold the same Presence objects. Puts and getPresence lock on the map being used.
     */
    private HashMap <Long, Presence> byId = null;
    private HashMap<String, Presence> byNumber = null;
    private Runnable loadListener;

    private PresenceCache(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.database = MessageStore.getInstance(this.context);
        this.byId = new HashMap<>();
        this.byNumber = new HashMap<>();
        this.callbacks = new PresenceLoaderCallbacks();
        // 6276 is the only loader id this cache answers; the callbacks ignore results and resets
        // for any other id.
        this.loaderManager.initLoader(6276, null, this.callbacks);
    }

    /**
     * The first call's context and loader manager are kept for the life of the instance. On later
     * calls only the loader manager argument is used, and only to restart loading at state -1.
     */
    public static PresenceCache getInstance(Context context, LoaderManager loaderManager) {
        if (instance == null) {
            instance = new PresenceCache(context, loaderManager);
            return instance;
        }
        if (instance.loadState == -1) {
            loaderManager.restartLoader(6276, null, instance.callbacks); // the caller's: the first owner may be gone
            return instance;
        }
        return instance;
    }

    /** The presence a number last published, or null while none is known. */
    public Presence getPresence(String number) {
        synchronized (byNumber) {
            return byNumber.get(number);
        }
    }

    /** Runs on the main thread after each load, so a screen can redraw the presence it shows. */
    public void setLoadListener(Runnable listener) {
        this.loadListener = listener;
    }

    /**
     * Callback object for loader 6276. It builds the loader and moves each result into the owning
     * cache's maps and state.
     */
    final class PresenceLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        // Lets the cursor loader reach the owning cache
        final PresenceCache presenceCache = PresenceCache.this;

        private PresenceLoaderCallbacks() {
        }

        @Override
        public final void onLoadFinished(Loader loader, Object obj) {
            Cursor cursor = (Cursor) obj;
            if (6276 == loader.getId()) {
                PresenceCache.this.byId.clear(); // the fresh cursor holds every row: drop the deleted ones
                PresenceCache.this.byNumber.clear();
                // A null or empty cursor leaves both maps empty, and the load still counts as
                // finished.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Presence presence = new Presence();
                        presence.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        presence.number = cursor.getString(cursor.getColumnIndex("number"));
                        presence.type = cursor.getInt(cursor.getColumnIndex("presencestate"));
                        presence.content = cursor.getString(cursor.getColumnIndex("presencenote"));

                        synchronized (byId) {
                            // The int id is widened to a long key. If two rows share a number,
                            // byNumber keeps the later row, while both rows stay in byId.
                            byId.put((long)presence.id, presence);
                        }
                        synchronized (byNumber) {
                            byNumber.put(presence.number, presence);
                        }
                    }while (cursor.moveToNext());
                }
                // Set before the listener runs, so a listener that calls getInstance sees the load
                // as done and does not restart it.
                PresenceCache.this.loadState = 0;
                if (loadListener != null) {
                    loadListener.run();
                }
            }
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Marks a load as alive, so getInstance does not restart the loader meanwhile.
            PresenceCache.this.loadState = 1;
            return new PresenceCursorLoader(this, PresenceCache.this.context);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
            if (6276 == loader.getId()) {
                // Back to -1, so the next getInstance call restarts the loader through its
                // caller's manager.
                PresenceCache.this.loadState = -1;
                PresenceCache.this.byId.clear();
                PresenceCache.this.byNumber.clear();
            }
        }
    }
}
