/*
 * Glide target for the bundled icon: the loaded resource is cast to GlideDrawable and stored in
 * the owning ImageLoader, whose getDrawable then returns it.
 */
package com.elvalio.itelmobiledialer.util;

final class DefaultIconTarget extends com.bumptech.glide.request.target.SimpleTarget {

    final ImageLoader owner;

    DefaultIconTarget(ImageLoader imageLoader) {
        super();
        this.owner = imageLoader;
    }

    @Override
    public final void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation resourceTransition) {
        com.bumptech.glide.load.resource.drawable.GlideDrawable drawable = (com.bumptech.glide.load.resource.drawable.GlideDrawable) resource;
        this.owner.setDrawable(drawable);
    }
}
