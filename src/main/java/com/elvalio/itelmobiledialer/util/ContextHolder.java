/*
 * Keeps one app-wide Context in a static field: setContext stores it, clearContext drops it, and
 * getString resolves resource text through it, returning an empty string while no Context is set.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

public final class ContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

    public static void clearContext() {
        ContextHolder.context = null;
    }

    public static Context getContext() {
        return ContextHolder.context;
    }

    public static String getString(int resId) {
        if (ContextHolder.context != null) {
            return ContextHolder.context.getString(resId);
        }
        return "";
    }
}
