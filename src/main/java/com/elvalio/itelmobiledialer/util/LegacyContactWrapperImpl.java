/*
 * ContactPicker built on the deprecated Contacts provider. Both overloads launch the system picker
 * on Contacts.Phones, while getPhoneNumber ignores the picked URI and returns an empty string.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;

import androidx.fragment.app.Fragment;

/**
 * Silences the deprecation warnings raised by the Contacts.Phones references.
 */
@SuppressWarnings({"deprecation"})
public class LegacyContactWrapperImpl extends ContactPicker {

    @Override

    public final void pickContactForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public final void pickContactForResult(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public final String getPhoneNumber(Context context, Uri contactData) {
        return "";
    }
}
