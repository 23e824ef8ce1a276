/*
 * Glide bitmap target that puts a loaded bitmap into the ImageView held by the weak reference, not
 * into the view given to the superclass, and shows the person drawable from the activity's
 * resources when the load fails.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.lang.ref.WeakReference;

final class ActivityImageTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {

    final WeakReference viewRef;
    final Activity activity;
    final int placeholderRes;

    ActivityImageTarget(ImageView imageView, WeakReference wRef, Activity activity) {
        super(imageView);
        this.viewRef = wRef;
        this.activity = activity;
        // The placeholder id is fixed here, and onLoadFailed resolves it through the activity's
        // resources each time a load fails.
        this.placeholderRes = R.drawable.person;

    }

    @Override
    protected final void setResource(Bitmap resource) {
        ((ImageView) viewRef.get()).setImageBitmap(resource);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable drawable) {
        ((ImageView) viewRef.get()).setImageDrawable(activity.getResources().getDrawable(placeholderRes));
    }
}
