/*
 * Draws the drawable of this image view clipped to a circle, without calling the superclass
 * drawing. Each draw turns the drawable into a bitmap: the drawable's own bitmap when it is a
 * BitmapDrawable, otherwise a fresh render at its intrinsic size. It then copies that bitmap and
 * scales it to a square one pixel smaller than the view's shorter side. It paints a filled circle
 * into a new transparent bitmap and composites the image into it with SRC_IN. Last, it draws the
 * result at the view's top-left corner. Every bitmap is rebuilt on each draw and held in fields.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    Drawable drawable;
    int viewWidth;
    int viewHeight;
    BitmapDrawable bitmapDrawable;
    Bitmap sourceBitmap;
    Bitmap roundedBitmap;
    Bitmap scaledBitmap;
    Canvas canvas;
    Bitmap intrinsicBitmap = null;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.drawable = getDrawable();
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        if (this.drawable == null) {
            return; // Nothing to do
        }

        // A view with a zero side draws nothing.
        if (this.viewWidth == 0 || this.viewHeight == 0) {
            return; // Nothing to do
        }

        Bitmap b = null;
        if (drawable instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                b = bitmapDrawable.getBitmap();
            }
        }
        // Without a ready bitmap, render the drawable into one
        if (b == null) {
            // A drawable with no intrinsic size, such as a plain color, is rendered into a 1x1
            // bitmap and later stretched to the square size.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                intrinsicBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                intrinsicBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            this.canvas = new Canvas(intrinsicBitmap);
            drawable.setBounds(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            drawable.draw(this.canvas);
            b = intrinsicBitmap;
        }


        // The copy is always a mutable ARGB_8888 bitmap, whatever the source config.
        sourceBitmap = b.copy(Bitmap.Config.ARGB_8888, true);

        // The square uses the shorter side. For a 200x120 view the side is 120, and after the
        // decrement below it is 119.
        if (this.viewWidth > this.viewHeight) {
            this.viewWidth = viewHeight;
        }

        this.viewWidth--;
        int size = this.viewWidth;
        this.scaledBitmap = this.sourceBitmap;
        // Scaling is skipped only when the bitmap is already exactly size by size.
        if (!(this.scaledBitmap.getWidth() == size && this.scaledBitmap.getHeight() == size)) {
            this.scaledBitmap = Bitmap.createScaledBitmap(this.scaledBitmap, size, size, false);
        }

        this.roundedBitmap = Bitmap.createBitmap(this.scaledBitmap.getWidth(), this.scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.roundedBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, this.scaledBitmap.getWidth(), this.scaledBitmap.getHeight());
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Fills the new bitmap with full transparency, so the area outside the circle stays
        // see-through.
        this.canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));

        // The centre is half the bitmap size, shifted by 0.7 px, and the radius is half the width
        // plus 0.1. For a 119 px bitmap, integer division gives a centre of 59.7 and a radius of
        // 59.1.
        this.canvas.drawCircle(this.scaledBitmap.getWidth() / 2 + 0.7f, this.scaledBitmap.getHeight() / 2 + 0.7f, this.scaledBitmap.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps the image only where the circle was painted, so every pixel outside it
        // stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        this.canvas.drawBitmap(this.scaledBitmap, rect, rect, paint);

        // Draws onto the view's canvas parameter, not onto the field of the same name.
        canvas.drawBitmap(this.roundedBitmap, 0, 0, null);

    }

}
