/*
 * Glide request listener for ImageLoader.loadBackground that only logs. Success is logged with the
 * loaded model under a tag naming the context's class, and failure is logged with the exception
 * message. Both callbacks return false, so Glide still shows the resource or runs its own failure
 * handling on the target.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

final class BackgroundImageListener implements com.bumptech.glide.request.RequestListener {

    final ImageLoader owner;
    final Context context;

    BackgroundImageListener(ImageLoader imageLoader, Context context) {
        this.owner = imageLoader;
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
        Log.d("GlideImageLoader", message);
        return false;
    }
}
