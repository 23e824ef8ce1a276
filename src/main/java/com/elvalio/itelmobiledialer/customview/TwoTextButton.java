/*
 * A button that draws a large title and a half-size subtitle side by side on one baseline, with
 * the texts taken from its styleable attributes. The paints and positions are static fields shared
 * by every instance. They are worked out from the width and height of whichever button is drawn
 * while paintsReady is false.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public class TwoTextButton extends Button {
    private String titleText;
    private String subtitleText;
    private static TextPaint titlePaint;
    private static TextPaint subtitlePaint;
    private static int subtitleX;
    private static int titleX;
    private static int textY;
    private static boolean paintsReady= false;

    /** Constructor */
    public TwoTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoTextButton, 0, 0);
        titleText = a.getString(R.styleable.TwoTextButton_title);
        subtitleText = a.getString(R.styleable.TwoTextButton_subtitle);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws first, so both texts are painted over the button's own drawing.
        super.onDraw(canvas);
        if (!paintsReady) {

            int width = getWidth();
            int height = getHeight();
            titlePaint = new TextPaint();
            titlePaint.setAntiAlias(true);
            // The title text is 60% of the view height and the subtitle is half of that: a 100 px
            // tall button gets 60 px and 30 px text.
            titlePaint.setTextSize(height * 0.6f);
            titlePaint.setColor(Color.BLACK);
            titlePaint.setTextAlign(Paint.Align.LEFT);
            subtitlePaint = new TextPaint(titlePaint);
            subtitlePaint.setTextSize(titlePaint.getTextSize()/2);

            // Splits the width left after the fixed samples "2 " and "ABC" into thirds and starts
            // the title one third in. These are sample texts, not the real title and subtitle. The
            // subtitle starts where the sample title ends.
            titleX = (int) ((width - titlePaint.measureText("2 ")- subtitlePaint.measureText("ABC")) / 3);
            subtitleX = (int) (titleX + titlePaint.measureText("2 "));

            Rect bounds = new Rect();
            titlePaint.getTextBounds("2", 0, 1, bounds);
            // Centres a digit's bounds vertically. For a height of 100 and a 44 px tall digit, the
            // baseline textY is 72.
            textY =(height + bounds.height())/2;
        }
        canvas.drawText(titleText, titleX, textY, titlePaint);
        canvas.drawText(subtitleText, subtitleX, textY, subtitlePaint);

    }

}
