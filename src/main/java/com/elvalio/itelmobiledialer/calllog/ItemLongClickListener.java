/*
 * Long-press listener for a call-log row; it always returns false, so the press is not consumed
 * here.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

final class ItemLongClickListener implements View.OnLongClickListener
{
    final CallLogFragment.CallLogAdapter adapter;

    ItemLongClickListener(CallLogFragment.CallLogAdapter adapter) { this.adapter = adapter; }

    @Override
    public boolean onLongClick(final View v) {
        return false;
    }
}
