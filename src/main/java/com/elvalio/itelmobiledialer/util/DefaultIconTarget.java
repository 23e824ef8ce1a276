package com.elvalio.itelmobiledialer.util;

final class DefaultIconTarget extends com.bumptech.glide.request.b.g {

    final ImageLoader owner;

    DefaultIconTarget(ImageLoader imageLoader) {
        super();
        this.owner = imageLoader;
    }

    @Override
    public final void a(Object resource, com.bumptech.glide.request.a.c resourceTransition) {
        com.bumptech.glide.load.resource.a.b drawable = (com.bumptech.glide.load.resource.a.b) resource;
        this.owner.setDrawable(drawable);
    }
}
