/*
 * Runs the MessageStore query that matches the fragment's CallLogType, asking for page * pageSize
 * rows. It writes the result straight into the fragment's cursor and totalCount fields, which
 * onLoadFinished and the selection listeners read. The cursor is passed with CALL_LOG_URI to the
 * base loader's registerObserver.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.MessageStore;

final class CallLogLoader extends AbstractCursorLoader
{
    final CallLogFragment	fragment;

    CallLogLoader(CallLogFragment	fragment, final Context context)
    {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public Cursor loadInBackground() {
        return loadCursor();
    }

    @Override
    public Cursor loadCursor() {
        try {
            if (fragment.callLogType == CallLogFragment.CallLogType.all) {
                fragment.
                        cursor = MessageStore.getInstance(getContext())
                        .getAllCallLogs(fragment.page * fragment.pageSize);
            } else if (fragment.callLogType == CallLogFragment.CallLogType.voip) {
                fragment.
                        cursor = MessageStore.getInstance(getContext())
                        .getVoipCallLogs(fragment.page * fragment.pageSize);
            } else if (fragment.callLogType == CallLogFragment.CallLogType.missed) {
                fragment.
                        cursor = MessageStore.getInstance(getContext())
                        .getMissedCallLogs(fragment.page * fragment.pageSize);
            } else if (fragment.callLogType == CallLogFragment.CallLogType.accessNumber){
                fragment.
                        cursor = MessageStore.getInstance(getContext())
                        .getAccessNumberCallLogs(fragment.page * fragment.pageSize);
            }

        } catch (SQLException e) {
            // A failed query only prints the trace; fragment.cursor then keeps the previous load's
            // cursor, which is counted and returned again.
            e.printStackTrace();
        }
        if (fragment.cursor != null) {
            // Set here, before the cursor reaches onLoadFinished, so the comparison with
            // previousCount there sees the new count.
            fragment.totalCount = fragment.cursor.getCount();
            registerObserver(fragment.cursor, MessageStore.CALL_LOG_URI);
        }
        return fragment.cursor;
    }
}
