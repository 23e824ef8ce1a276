/*
 * Stores the Resources of the Context passed to init for static lookups; getResources is null
 * until init runs.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.res.Resources;

public final class ResourcesHolder {
    private static Resources resources;

    public static void init(Context context) {
        resources = context.getResources();
    }

    public static Resources getResources() {
        return resources;
    }
}
