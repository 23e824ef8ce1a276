package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A drawer whose first child is the handle and second the content; tapping the handle opens or closes it. */
public class MultiDirectionSlidingDrawer extends LinearLayout {
    /**
     * True while the content child is shown.
     */
    boolean expanded = true;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished. The layout needs a handle and a content
        // child.
        getChildAt(0).setOnClickListener(new DrawerClickListener(this));
    }

    public void open() {
        getChildAt(1).setVisibility(View.VISIBLE);
        expanded = true;
    }

    public void close() {
        getChildAt(1).setVisibility(View.GONE);
        expanded = false;
    }
}
