package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** The dialled number field: it takes the cursor but keeps the soft keyboard away (the dial pad types). */
public class NumberView extends EditText {
    final InputMethodManager inputMethodManager;

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Posted rather than run now, so it runs after the current focus handling, which may
            // bring the keyboard up.
            post(new HideKeyboardTask(this));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The EditText handles the touch first, so cursor placement and selection still work.
        boolean handled = super.onTouchEvent(event);
        post(new HideKeyboardTask(this));
        return handled;
    }
}
