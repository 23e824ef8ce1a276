/*
 * Closes the fetcher's progress dialog on the handler's thread. hideProgress posts it on every
 * exit of a fetch.
 */
package com.elvalio.itelmobiledialer.recharge;

final class ProgressDialogDismisser implements Runnable {
    final RechargeHistoryFetcher owner;

    ProgressDialogDismisser(RechargeHistoryFetcher owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.progressDialog.dismiss();
    }
}
