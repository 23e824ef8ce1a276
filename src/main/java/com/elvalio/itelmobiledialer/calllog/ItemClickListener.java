/*
 * Opens the dialer with a row's number when that row is tapped.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    final CallLogFragment.CallLogAdapter adapter;
    final String number;
    final CallLogFragment.ViewHolder holder;

    ItemClickListener(CallLogFragment.CallLogAdapter adapter, String number, CallLogFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void onClick(final View v) {
        // A stored number equal to "unknown", in any case, is replaced by the text on the name
        // line, which bindView filled from the cache or the number.
        if (number.equalsIgnoreCase("unknown")) {
            CallLogFragment.openInDialer(adapter.getFragment(),
                    holder.nameText.getText().toString());
        } else {
            CallLogFragment.openInDialer(adapter.getFragment(), number);
        }
    }
}
