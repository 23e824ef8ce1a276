/*
 * Posted by the RechargeHistoryFetcher constructor, this builds the fetcher's progress dialog on
 * the handler's thread. It runs before the shower and dismisser posts that read the field.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;

final class ProgressDialogCreator implements Runnable {
    final RechargeHistoryFetcher owner;
    final Context context;

    ProgressDialogCreator(RechargeHistoryFetcher owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    public final void run() {
        this.owner.progressDialog = new MessageProgressDialog(this.context, "Please Wait...");
    }
}
