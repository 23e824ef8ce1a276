package com.elvalio.itelmobiledialer.recharge;

/**
 * Carries the fetcher's result code, unchanged, to showResult.
 */
final class HistoryResultRunnable implements Runnable {
    final RechargeHistoryActivity activity;
    final int result;

    HistoryResultRunnable(RechargeHistoryActivity activity, int result) {
        this.activity = activity;
        this.result = result;
    }

    /**
     * This runs on the UI thread, through runOnUiThread.
     */
    public final void run() {
        this.activity.showResult(this.result);
    }
}
