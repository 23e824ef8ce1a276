package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Redraws the call log with the names and photos the contact cache has just loaded. */
final class ContactLoadedReceiver extends BroadcastReceiver
{
    final CallLogFragment fragment;

    ContactLoadedReceiver(CallLogFragment fragment) { this.fragment = fragment; }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A full refresh, since any visible row may now have a name or photo.
        fragment.adapter.notifyDataSetChanged();
    }
}
