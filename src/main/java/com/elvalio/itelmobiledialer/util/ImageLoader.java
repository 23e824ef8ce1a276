/*
 * Process-wide singleton that loads the background, splash and app-icon images with Glide. Each
 * image comes either from a URL built from the configured download base plus the stored operator
 * code, or from a bundled drawable. Every request uses the config's imageChecksum as its cache
 * signature, so cached results are reused until that checksum changes. Background and splash
 * images go straight into an ImageView. The icon goes into a target that stores it here, and
 * getDrawable returns the bundled icon until a loaded one arrives.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public class ImageLoader {
    private static ImageLoader instance;
    private Drawable drawable;
    /**
     * Holds the application context, so getDrawable's fallback does not depend on the caller's
     * activity still being alive.
     */
    Context context;
    private SharedPreferences preferences;

    private ImageLoader(Context context){
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public static ImageLoader getInstance(Context context){
        if(instance == null){
            synchronized (ImageLoader.class){
                if (instance == null){
                    instance = new ImageLoader(context);
                }
            }
        }

        return instance;
    }

    /**
     * With customization off, the bundled background loads even when a URL could be built. A null
     * view skips all loading, though the URL is still built first.
     */
    public final void loadBackground(Context context, ImageView backgroundImageView, String fileName) {
        String urll = buildImageUrl(fileName);
        boolean enableCustomization = SIPProvider.getConfig().enableCustomization;

        if (backgroundImageView != null){
            if(enableCustomization){

                Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading background from URL: " + urll + " Checksum: " + SIPProvider.getConfig().imageChecksum);
                // The checksum signature makes a new checksum miss the disk cache and fetch again,
                // and the bundled background shows until the download finishes.
                Glide.with(context).load(urll)
                        .listener(new BackgroundImageListener(this, context))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                        .placeholder(R.drawable.background)
                        .into(backgroundImageView);
            } else {

                Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default background Checksum: " + SIPProvider.getConfig().imageChecksum);
                Glide.with(context).load(Integer.valueOf(R.drawable.background))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                        .placeholder(R.drawable.background)
                        .into(backgroundImageView);
            }
        }
    }

    /**
     * Static, so it needs no instance. showFromUrl chooses between the caller's URL and the
     * bundled splash_bg, and unlike the background, neither branch sets a placeholder.
     */
    public static void loadSplash(Context context, ImageView backgroundImageView, String urll, boolean showFromUrl){
        if (showFromUrl){

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading splash from URL: " + urll + " Checksum: " + SIPProvider.getConfig().imageChecksum);
            Glide.with(context).load(urll).
                    listener(new SplashImageListener(context)).
                    diskCacheStrategy(DiskCacheStrategy.RESULT).
                    signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getConfig().imageChecksum))).
                    into(backgroundImageView);
        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default splash Checksum: " + SIPProvider.getConfig().imageChecksum);
            Glide.with(context).load(Integer.valueOf(R.drawable.splash_bg)).diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getConfig().imageChecksum))).into(backgroundImageView);
        }

    }

    /**
     * The result arrives later through IconUrlTarget or DefaultIconTarget, which call setDrawable,
     * so callers of getDrawable get the bundled icon until then.
     */
    public final void loadIcon(Context context, boolean showFromUrl) {
        String url = buildImageUrl(context.getString(R.string.icon_file_name));
        if (showFromUrl){

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading icon for everyone from url: " + url + " Checksum: " + SIPProvider.getConfig().imageChecksum);
            Glide.with(context).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                    .placeholder(R.drawable.icon)
                    .into(new IconUrlTarget(this));

        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default icon for everyone. Checksum: " + SIPProvider.getConfig().imageChecksum);
            Glide.with(context).load(Integer.valueOf(R.drawable.icon))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                    .into(new DefaultIconTarget(this));
        }

    }

    // Returns null when no image download URL is configured
    public final String buildImageUrl(String fileName){
        String urll = null;
        String opcode = preferences.getString("op_code", "");

        if (SIPProvider.getConfig().imageDownloadURL != null) {
            urll = SIPProvider.getConfig().imageDownloadURL + opcode;
            urll = urll.startsWith("http") ? urll : "https://" + urll;
            urll = urll + ContextHolder.getString(R.string.under_score) + fileName;
        }

        return urll;
    }

    /**
     * Falls back to the bundled icon only while nothing is set, and keeps that fallback until a
     * later icon load replaces it through setDrawable.
     */
    public final Drawable getDrawable() {
        if (this.drawable == null) {
            this.drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon);
        }
        return drawable;
    }

    public final void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
