package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.Fragment;

/** Picks a phone number from the contacts, through the contacts API the platform offers. */
public abstract class ContactPicker {
    /**
     * Built on the first getInstance call and then kept; the SDK level is checked only that once.
     */
    private static ContactPicker instance;

    public static ContactPicker getInstance() {
        if (instance == null) {
            // API level 5 (ECLAIR) and later get ContactWrapperImpl; older devices get the legacy
            // Contacts implementation.
            instance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? new ContactWrapperImpl() : new LegacyContactWrapperImpl();
        }
        return instance;
    }

    public abstract void pickContactForResult(Activity activity, int requestCode);

    public abstract void pickContactForResult(Fragment fragment, int requestCode);

    public abstract String getPhoneNumber(Context context, Uri contactData);
}
