/*
 * Calls notifyDataSetChanged on the wrapped CursorAdapter once each time a fling settles:
 * onScrollStateChanged sets a flag when a fling starts and, when idle comes directly after the
 * fling, clears the flag and refreshes.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

public final class AdapterScrollListener implements AbsListView.OnScrollListener {
    private boolean scrolling = false;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private CursorAdapter adapter;

    public AdapterScrollListener(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // The refresh needs both the flag and idle coming straight after fling. After fling, touch
        // and then idle, it is skipped and the flag stays set until a later fling settles.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) scrolling = true;
        else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            if(scrolling) {
                scrolling = false;
                adapter.notifyDataSetChanged();
            }
        // Saved last, so the check above compares with the previous state rather than this one.
        this.scrollState = scrollState;
    }

    public final int getScrollState() { return scrollState; }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
