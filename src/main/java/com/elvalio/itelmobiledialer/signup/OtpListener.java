/*
 * Callback pair for an OTP lookup: one method delivers the code, the other reports failure.
 */
package com.elvalio.itelmobiledialer.signup;

public interface OtpListener {
    void onOtpReceived(String otp);

    void onOtpFailed();
}
