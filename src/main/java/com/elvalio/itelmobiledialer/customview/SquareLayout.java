/*
 * A LinearLayout whose height is measured with the width's measure spec, so under that spec both
 * sides come out the same.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context) {
        super(context);

    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The real height spec is ignored, and the width spec is passed twice.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


}
