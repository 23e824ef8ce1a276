package com.elvalio.itelmobiledialer.recharge;

/** The outcome of a history request: 1 or 2 a request failed, 3 refused or unreadable, 4 done. */
public interface RequestResultListener {
    /**
     * Called once per request with one of the four codes above; RechargeHistoryActivity shows 1
     * and 2 alike, as not reached.
     */
    void onRequestResult(int result);
}
