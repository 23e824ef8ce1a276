package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** The switch's answers to the SMS signup, and the password SMS from the signup sender. */
final class SmsSignupReceiver extends BroadcastReceiver
{
	final SignupActivityWithSMS activity;

	SmsSignupReceiver(SignupActivityWithSMS activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		if (b == null) {
			return;
		}
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			// Only the first PDU is read, so a multipart SMS yields just its first part's body.
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) ((Object[]) b.get("pdus"))[0]);
			// Only an SMS from the signup sender counts; any other SMS is ignored and the method
			// returns.
			if (sms.getOriginatingAddress().equalsIgnoreCase(activity.getString(R.string.signup_sms_token))) {
				// commit() writes synchronously, so the PIN is stored before OnActivateRunnable is
				// posted and can read it.
				context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("TEMP_PIN", sms.getMessageBody()).commit();
				new Handler().post(activity.new OnActivateRunnable());
				SignupActivityWithSMS.showResendButton(activity);
			}
			return;
		}
		// Other broadcasts carry the switch's answer in requesttype; a missing key gives an empty
		// string, which matches no branch.
		String request = b.getString("requesttype", "");
		if (request.equalsIgnoreCase("sms_ack")) {
			SignupActivityWithSMS.markSmsAcknowledged(activity);
		} else if (request.equalsIgnoreCase("pin_received")) {
			new Handler().post(activity.new OnActivateRunnable());
			SignupActivityWithSMS.showResendButton(activity);
		} else if (request.equalsIgnoreCase("success")) {
			// Success stops the timer, closes the progress and finishes the screen.
			activity.signupDone = true;
			activity.activated = false;
			if (activity.timer != null) {
				activity.timer.cancel();
			}
			activity.dismissProgress();
			Toast.makeText(activity, R.string.signup_success, Toast.LENGTH_LONG).show();
			activity.finish();
		} else if (request.equalsIgnoreCase("failed") || request.equalsIgnoreCase("unsuccessful")) {
			// Failure only clears both flags; the screen stays open.
			activity.activated = false;
			activity.signupDone = false;
		}
	}
}
