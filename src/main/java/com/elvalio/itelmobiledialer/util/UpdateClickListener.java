package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Opens the update's download page; the outdated screen closes. */
final class UpdateClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String url;

    UpdateClickListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty URL opens nothing, but the screen still closes.
        if (url.length() > 0) {
            String address = url.startsWith("http") ? url : "http://" + url;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        }
        activity.finish();
    }
}
