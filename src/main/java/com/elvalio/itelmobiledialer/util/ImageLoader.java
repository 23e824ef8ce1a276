package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public class ImageLoader {
    private static ImageLoader instance;
    private Drawable drawable;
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

    public final void loadBackground(Context context, ImageView backgroundImageView, String fileName) {
        String urll = buildImageUrl(fileName);
        boolean enableCustomization = SIPProvider.getConfig().enableCustomization;

        if (backgroundImageView != null){
            if(enableCustomization){

                Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading background from URL: " + urll + " Checksum: " + SIPProvider.getConfig().imageChecksum);
                g_2.b(context).a(urll)
                        .b(new BackgroundImageListener(this, context))
                        .a(DiskCacheStrategy.RESULT)
                        .a(new com.bumptech.glide.g.c(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                        .b(R.drawable.background)
                        .a(backgroundImageView);
            } else {

                Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default background Checksum: " + SIPProvider.getConfig().imageChecksum);
                g_2.b(context).a(Integer.valueOf(R.drawable.background))
                        .a(DiskCacheStrategy.RESULT)
                        .a(new com.bumptech.glide.g.c(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                        .b(R.drawable.background)
                        .a(backgroundImageView);
            }
        }
    }

    public static void loadSplash(Context context, ImageView backgroundImageView, String urll, boolean showFromUrl){
        if (showFromUrl){

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading splash from URL: " + urll + " Checksum: " + SIPProvider.getConfig().imageChecksum);
            g_2.b(context).a(urll).
                    b(new SplashImageListener(context)).
                    a(DiskCacheStrategy.RESULT).
                    a(new com.bumptech.glide.g.c(String.valueOf(SIPProvider.getConfig().imageChecksum))).
                    a(backgroundImageView);
        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default splash Checksum: " + SIPProvider.getConfig().imageChecksum);
            g_2.b(context).a(Integer.valueOf(R.drawable.splash_bg)).a(DiskCacheStrategy.RESULT).a(new com.bumptech.glide.g.c(String.valueOf(SIPProvider.getConfig().imageChecksum))).a(backgroundImageView);
        }

    }

    public final void loadIcon(Context context, boolean showFromUrl) {
        String url = buildImageUrl(context.getString(R.string.icon_file_name));
        if (showFromUrl){

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading icon for everyone from url: " + url + " Checksum: " + SIPProvider.getConfig().imageChecksum);
            g_2.b(context).a(url)
                    .a(DiskCacheStrategy.RESULT)
                    .a(new com.bumptech.glide.g.c(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                    .b(R.drawable.icon)
                    .a(new IconUrlTarget(this));

        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default icon for everyone. Checksum: " + SIPProvider.getConfig().imageChecksum);
            g_2.b(context).a(Integer.valueOf(R.drawable.icon))
                    .a(DiskCacheStrategy.RESULT)
                    .a(new com.bumptech.glide.g.c(String.valueOf(SIPProvider.getConfig().imageChecksum)))
                    .a(new DefaultIconTarget(this));
        }

    }

    // Returns null when no image download URL is configured
    private String buildImageUrl(String fileName){
        String urll = null;
        String opcode = "";
        opcode += preferences.getString("op_code", "");

        if (SIPProvider.getConfig().imageDownloadURL != null) {
            urll = SIPProvider.getConfig().imageDownloadURL + opcode;
            urll = urll.startsWith("http") ? urll : "https://" + urll;
            urll = urll + ContextHolder.getString(R.string.under_score) + fileName;
        }

        return urll;
    }

    public final Drawable getDrawable() {
        if (this.drawable == null) {
            this.drawable = androidx.core.content.b.a(context, R.drawable.icon);
        }
        return drawable;
    }

    public final void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
