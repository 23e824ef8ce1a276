/*
 * Handles the engine's broadcasts for the activity. The shared dialog is dismissed first for every
 * action. Country and operator lists refresh their spinners. An amount reply either shows the
 * server's message or opens the confirmation screen. A login failure closes the activity. Other
 * actions only dismiss the dialog.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class TopUpReplyReceiver extends BroadcastReceiver {
	final MobileTopUpActivity activity;

	TopUpReplyReceiver(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
		TopUpEngine.progressDialog.dismiss();
		if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
			MobileTopUpActivity.showCountries(activity);
		} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
			MobileTopUpActivity.showOperators(activity);
		} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
			// Only a balanceStatus of "0" lets the top-up go on; any other value shows the
			// server's message instead.
			if (!activity.topUpEngine.amountResponse.balanceStatus.equals("0")) {
				Toast.makeText(activity, activity.topUpEngine.amountResponse.statusMessage, Toast.LENGTH_LONG).show();
			} else {
				Intent confirmIntent = new Intent(activity, ConfirmTopUpActivity.class);
				// Keeps only digits and drops one leading "00", so "(00) 12-345" becomes "0012345"
				// and then "12345".
				String mobile = activity.mobileNumberField.getText().toString().replaceAll("\\D", "");
				if (mobile.startsWith("00")) {
					mobile = mobile.substring(2);
				}				
				int i = 0;
				// Operator index found by name, the same way the submit task finds it.
				for (CodedEntry ce : activity.topUpEngine.operatorList.operators) {
					if (ce.getName().equals(activity.operatorSpinner.getSelectedItem().toString())) {
						break;
					}
					i++;
				}
				confirmIntent.putExtra("mobile", mobile);
				confirmIntent.putExtra("country_index", activity.countrySpinner.getSelectedItemPosition());
				// The key is spelled "opeartor_index", and the confirmation activity must read it
				// with the same spelling.
				confirmIntent.putExtra("opeartor_index", i);
				confirmIntent.putExtra("service_index", activity.serviceSpinner.getSelectedItemPosition());
				// The result returns to the activity under request code 12322.
				activity.startActivityForResult(confirmIntent, 12322);
			}
		} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
			Log.v("MobileTopUpActivity", "Login failed");
			Toast.makeText(context.getApplicationContext(), 
                    R.string.login_failed, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
