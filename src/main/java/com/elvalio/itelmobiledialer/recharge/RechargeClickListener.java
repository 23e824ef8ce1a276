package com.elvalio.itelmobiledialer.recharge;

import android.view.View;

/**
 * Starts the recharge when the submit button is pressed.
 */
final class RechargeClickListener implements View.OnClickListener {
    final RechargeActivity activity;

    RechargeClickListener(RechargeActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        this.activity.recharge();
    }
}
