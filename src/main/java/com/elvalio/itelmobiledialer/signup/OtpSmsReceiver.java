package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The signup SMS the Play SMS Retriever hands over: the password in it goes to the OtpListener. */
final class OtpSmsReceiver extends BroadcastReceiver {
	private final OtpListener listener;

	OtpSmsReceiver(OtpListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
		if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
			// The first run of digits is taken as the password, so "Code 4821 for signup" gives
			// "4821". A missing message counts as empty.
			Matcher otp = Pattern.compile("\\d+").matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
			if (otp.find()) {
				listener.onOtpReceived(otp.group());
				return;
			}
		}
		// A failed or timed-out retrieval, or a message without digits, ends here.
		listener.onOtpFailed();
	}
}
