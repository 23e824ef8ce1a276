/*
 * Fills ImageViews with contact pictures. loadImage and loadImageOrInitials pass a file path to
 * Glide, with the file's modification time as the request signature. Without a path, loadImage
 * shows the person drawable and loadImageOrInitials draws a round initials badge through
 * InitialsAvatar, coloured from the caption's hash. toCircle masks a bitmap to a disc and needs
 * ResourcesHolder to be initialised for its null case.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class ImageUtil {
    public enum Quality {
        HIGH,
        LOW,
        VERY_LOW,
        AS_IS,
        THUMB
    }

    public static final class InitialsAvatar {
        public static final class ColorPalette {
            public static ColorPalette bright = of(Arrays.asList(0xFFF16364, 0xFFF58559, 0xFFF9A43E, 0xFFE4C62E, 0xFF67BF74, 0xFF59A2BE, 0xFF2093CD, 0xFFAD62A7, 0xFF805781));

            public static ColorPalette dark = of(Arrays.asList(0xFF005F89, 0xFFC4D33A, 0xFF00A9B6, 0xFF135464));

            public static ColorPalette standard = of(Arrays.asList(0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39, 0xFF8BC34A, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF9E9E9E, 0xFF607D8B, 0xFFB71C1C, 0xFF880E4F, 0xFF4A148C, 0xFFD50000, 0xFFC51162, 0xFFAA00FF, 0xFF311B92, 0xFF1A237E, 0xFF0D47A1, 0xFF01579B, 0xFF006064, 0xFF004D40, 0xFF1B5E20, 0xFF33691E, 0xFF827717, 0xFFF57F17, 0xFFFF6F00, 0xFFE65100, 0xFFBF360C));

            static int counter = 0;

            private final List<Integer> colors;

            private final Random random;

            private static ColorPalette of(List<Integer> colors) {
                return new ColorPalette(colors);
            }

            private ColorPalette(List<Integer> colors) {
                this.colors = colors;
                this.random = new Random(System.currentTimeMillis());
            }

            // same object always gets the same color
            public final int pickColor(Object spec) {
                // The index is abs(hashCode) mod size: a hashCode of 100 with the 37 standard
                // colors picks 100 % 37 = 26. Equal strings share a hashCode, so a caption keeps
                // its color across calls.
                return colors.get(Math.abs(spec.hashCode()) % colors.size());
            }
        }

        /**
         * Reduces a caption to its initials: '?' for null or empty, a one-character caption as it
         * is, a leading '+' stripped by recursion, then the first letters of the first two
         * space-separated words, or the first character when there is one word. For example 'Anna
         * Maria Lee' becomes 'AM' and '+4412' becomes '4'.
         */
        private static String initialsOf(String caption) {
            try {
                if (caption == null || caption.equals("")) return "?"; // placeholder
                if (caption.length() == 1) return caption;
                if (caption.startsWith("+") && caption.length() > 1) return initialsOf(caption.substring(1)); // skip the leading "+" sign

                caption = caption.trim().replaceAll(" +", " ");
                String[] parts = caption.split(" ");
                if (parts.length > 1) return "" + parts[0].charAt(0) + parts[1].charAt(0);
                else return "" + caption.charAt(0);
            } catch (Exception e) {
                // A caption of two or more spaces trims to empty and charAt(0) throws, so the
                // badge shows 'ER'.
                e.printStackTrace();
                return "ER";
            }
        }

        /**
         * A null caption leaves the view unchanged. The color is picked from the whole caption
         * rather than from the initials, so 'Ann Lee' and 'Al Lin' both show 'AL' but can differ
         * in color.
         */
        public static void setInitialsAvatar(String caption, ImageView target) {
            if (caption == null) return;

            ColorPalette colors = ColorPalette.standard;
            String initials = initialsOf(caption);
            // drawable showing the initials on the picked color
            target.setImageDrawable(TextDrawable.builder().beginConfig().bold().toUpperCase().endConfig()
                    .buildRound(initials, colors.pickColor(caption)));
        }
    }

    /**
     * With no path the person drawable is set at once. Otherwise the signature is the file's
     * modification time, so after the file at that path is rewritten Glide does not reuse the
     * earlier cached bitmap.
     */
    public static void loadImage(Activity activity, String path, ImageView target) {
        if (path == null) {
            target.setImageDrawable(activity.getResources().getDrawable(R.drawable.person));
            return;
        }
        WeakReference<ImageView> weakTarget = new WeakReference<>(target);
        File file = new File(path);
        Glide.with(activity)
                .load(path)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(new com.bumptech.glide.signature.StringSignature(
                        String.valueOf(file.lastModified())))
                .into(new ActivityImageTarget(weakTarget.get(), weakTarget, activity));
    }
    /**
     * A null or blank path draws the initials badge at once. Otherwise Glide loads the file with
     * RESULT disk caching and the same modification-time signature as loadImage.
     */
    public static void loadImageOrInitials(Activity activity,String path,ImageView target,String caption){

        if(path==null || path.trim().equals("")){
            InitialsAvatar.setInitialsAvatar(caption,target);
        }else {
            File file=new File(path);
            Glide.with(activity)
                    .load(path)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new com.bumptech.glide.signature.StringSignature(
                            String.valueOf(file.lastModified())))
                    .into(new BitmapViewTarget(target,target,caption));
        }
    }
    /**
     * Draws an opaque circle on a transparent ARGB_8888 canvas, then paints src with SRC_IN so
     * that only pixels under the circle survive. The radius is half the width, so a 100×60 bitmap
     * gets a circle of radius 50 centred at (50, 30). A null src yields the decoded person
     * drawable.
     */
    public static Bitmap toCircle(Bitmap src){
        if(src==null)return BitmapFactory.decodeResource(ResourcesHolder.getResources(),R.drawable.person);
        try {
            Bitmap dst=Bitmap.createBitmap(src.getWidth(),src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(dst);
            Paint paint=new Paint();
            Rect rect=new Rect(0,0,src.getWidth(),src.getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0,0,0,0);
            int color=0xFF424242;
            paint.setColor(color);
            canvas.drawCircle(src.getWidth()/2,src.getHeight()/2,src.getWidth()/2,paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(src,rect,rect,paint);
            return dst;
        } catch (Exception ignored) {

        }

        // Reached only if drawing throws; the caller then gets the unmasked original.
        return src;
    }
}
