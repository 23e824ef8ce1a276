package com.elvalio.itelmobiledialer.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class BitmapViewTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {

    final ImageView imageView;
    final String imagePath;

    BitmapViewTarget(ImageView imageView, ImageView imageView2, String str) {
        super(imageView);
        this.imageView = imageView2;
        this.imagePath = str;
    }

    @Override
    protected final void setResource(Bitmap resource) {
        imageView.setImageBitmap(resource);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable drawable) {
        ImageUtil.InitialsAvatar.setInitialsAvatar(imagePath, imageView);
    }
}
