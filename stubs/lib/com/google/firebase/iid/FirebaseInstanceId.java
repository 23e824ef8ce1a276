// Stand-in for Firebase's FirebaseInstanceId (not served by the registry): the push token of this
// app install, made once and kept in the app's private storage, as the push network would issue it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * Never null here, unlike Firebase before its token is ready.
     */
    public String getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
            store.edit().putString("token", token).commit();
        }
        return token;
    }
}
