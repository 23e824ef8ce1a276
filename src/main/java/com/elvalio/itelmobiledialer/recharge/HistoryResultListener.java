package com.elvalio.itelmobiledialer.recharge;

/** The fetcher's outcome, handed to the history screen on its main thread. */
final class HistoryResultListener implements RequestResultListener {
    final RechargeHistoryActivity activity;

    HistoryResultListener(RechargeHistoryActivity activity) {
        this.activity = activity;
    }

    /**
     * This may be called off the main thread. Views may only be touched on the UI thread.
     */
    public final void onRequestResult(int result) {
        this.activity.runOnUiThread(new HistoryResultRunnable(this.activity, result));
    }
}
