/*
 * Glide request listener for ImageLoader.loadSplash that only logs the outcome, tagging both
 * success and failure lines with the context's class name. Each callback returns false, so Glide
 * goes on to display the resource or apply its own failure handling.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

final class SplashImageListener implements com.bumptech.glide.request.RequestListener {

    final Context context;

    SplashImageListener(Context context) {
        this.context = context;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
        String tag = "GlideImageLoader-" + context.getClass().getSimpleName();
        String message = "Success ".concat(String.valueOf(model));
        Log.d(tag, message);
        return false;
    }

    @Override
    public final boolean onException(Exception ex, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
        String message = "Failed " + (ex == null ? null : ex.getMessage()); // Glide passes no exception for a null model
        String tag = "GlideImageLoader-" + context.getClass().getSimpleName();
        Log.d(tag, message);
        return false;
    }
}
