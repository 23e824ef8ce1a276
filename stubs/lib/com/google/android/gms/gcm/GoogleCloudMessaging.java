// Stand-in for Google Cloud Messaging (the service is shut down and its library not served): issues
// the registration id of this app install for a sender, as GCM's registration would.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getApplicationContext().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        // Later sender ids are ignored here; GCM registers for all.
        String key = "id." + senderIds[0];
        String id = store.getString(key, null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            store.edit().putString(key, id).commit();
        }
        return id;
    }
}
