/*
 * Loads the presence cursor from MessageStore on a background thread for PresenceCache. It reaches
 * the store through the callbacks' link to the cache, then registers the cursor against the
 * presence URI through the base loader's registerObserver.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.database.MessageStore;

/**
 * Cursor Loader to load presence entries for the presence cache
 */
final class PresenceCursorLoader extends AbstractCursorLoader {
    final PresenceCache.PresenceLoaderCallbacks callbacks;

    PresenceCursorLoader(PresenceCache.PresenceLoaderCallbacks callbacks, Context context) {
        super(context);
        this.callbacks = callbacks;
    }

    @Override
    public final Cursor loadInBackground() {
        return loadCursor();
    }

    @Override
    public final Cursor loadCursor() {
        Cursor cursor = null;
        try {
            // An SQLException is printed and leaves the cursor null, which the cache treats as a
            // load with no rows.
            cursor = this.callbacks.presenceCache.database.getPresenceCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            // getCount makes the query run here on the background thread rather than on first use.
            cursor.getCount();
            registerObserver(cursor, MessageStore.PRESENCE_URI);
        }
        return cursor;
    }
}
