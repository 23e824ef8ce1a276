/*
 * Shows the fetcher's progress dialog. It is posted at the start of run(), after the creator's
 * earlier post has built the dialog.
 */
package com.elvalio.itelmobiledialer.recharge;

final class ProgressDialogShower implements Runnable {
    final RechargeHistoryFetcher owner;

    ProgressDialogShower(RechargeHistoryFetcher owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.progressDialog.show();
    }
}
