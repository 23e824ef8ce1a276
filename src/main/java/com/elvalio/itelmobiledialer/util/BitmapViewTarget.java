/*
 * Glide bitmap target that sends its result to the second ImageView passed in, not the one given
 * to the superclass, and draws an initials avatar from the caption when loading fails.
 */
package com.elvalio.itelmobiledialer.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class BitmapViewTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {

    final ImageView imageView;
    final String caption;

    BitmapViewTarget(ImageView imageView, ImageView target, String caption) {
        super(imageView);
        this.imageView = target;
        this.caption = caption;
    }

    @Override
    protected final void setResource(Bitmap resource) {
        imageView.setImageBitmap(resource);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable drawable) {
        ImageUtil.InitialsAvatar.setInitialsAvatar(caption, imageView);
    }
}
