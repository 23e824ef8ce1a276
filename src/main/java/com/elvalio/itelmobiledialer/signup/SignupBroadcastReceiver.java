/*
 * Receiver for the plain signup screen that handles two actions. For a system SMS from a sender
 * matching the signup_sms_token string resource, it saves the body as TEMP_PIN, posts activation
 * and offers resend. For the local signup action it switches case-insensitively on requesttype.
 * success finishes signup and closes the screen, sms_ack marks acknowledgement and hides progress,
 * pin_received posts activation, and failed or unsuccessful clear both activated and signupDone.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SignupBroadcastReceiver extends BroadcastReceiver
{
	final SignupActivity activity;


	SignupBroadcastReceiver(SignupActivity signupActivity) {
		activity = signupActivity;
	}

	@Override
	public final void onReceive(Context context, Intent it) {
		if (it.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = it.getExtras();
			
			if (bundle != null) {
				// Only the first PDU is decoded, so a message split into several parts yields just
				// the body of its first part.
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])((Object[])bundle.get("pdus"))[0]);
				String messageBody = smsMessage.getMessageBody();
				String originatingAddress = smsMessage.getOriginatingAddress();
				if (originatingAddress.equalsIgnoreCase(activity.getString(R.string.signup_sms_token))) {
					Toast.makeText(activity, originatingAddress + ":" + messageBody, Toast.LENGTH_LONG).show();
					activity.preferences.edit().putString("TEMP_PIN", messageBody).commit();
					// The activation is posted rather than run, so it happens after onReceive
					// returns.
					new Handler().post(activity.new OnActivateRunnable());
					SignupActivity.showResendButton(activity);
				}
			}
		}
		else if (it.getAction().equals("com.elvalio.itelmobiledialer.signupintent")) {
			Bundle b = it.getExtras();
			
			if (b != null) {
				String rqst = b.getString("requesttype");
				
				if (rqst.equalsIgnoreCase("success")) {
					SignupActivity.showResendButton(activity);
					Toast.makeText(activity, R.string.signup_success, Toast.LENGTH_LONG).show();
					activity.signupDone = true;
					activity.completeSignup();
					activity.finish();
				} else if (rqst.equalsIgnoreCase("sms_ack")) {
					SignupActivity.markSmsAcknowledged(activity);
					activity.dismissProgress();
				} else if (rqst.equalsIgnoreCase("pin_received")) {
					new Handler().post(activity.new OnActivateRunnable());
					SignupActivity.showResendButton(activity);
				} else if (rqst.equalsIgnoreCase("failed")) {
					activity.activated = false;
					activity.signupDone = false;
				} else if (rqst.equalsIgnoreCase("unsuccessful")) {
					activity.activated = false;
					activity.signupDone = false;
				}
			}
		}
	}
}
