/*
 * Sends the actual top-up order in the background, combining values loaded by earlier steps: the
 * operator picked from the operator list, the amount from the amount response and the token from
 * the country list. It shows a cancelable please-wait dialog first and connects if needed. If no
 * connection results, it closes the dialog and posts a not-connected toast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.net.Socket;

final class SendDialerTopupTask extends AsyncTask {
	final TopUpContext owner;
	
	SendDialerTopupTask(TopUpContext owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	protected final void onPreExecute() {
		TopUpEngine.progressDialog.dismiss();
		TopUpEngine.progressDialog = ProgressDialog.show(
				owner.activity,
				"",
				owner.activity.getString(R.string.please_wait));
		TopUpEngine.progressDialog.setCancelable(true);
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		if (!owner.activity.topUpEngine.isConnected()) {
			owner.activity.topUpEngine.connect();
        }
		if (owner.activity.topUpEngine.isConnected()) {
			Socket sock = owner.activity.topUpEngine.getSocket();		
			int operatorId = owner.activity.topUpEngine.operatorList.operators.get(owner.activity.selectedOperator).getCode();
			String mobileNumber = owner.activity.mobileNumber;
			String topUpAmount = owner.activity.topUpEngine.amountResponse.topUpAmount;
			String userName = TopUpEngine.userName;
			String token = owner.activity.topUpEngine.countryList.token;
			String tokenUserName = TopUpEngine.userName;
			String password = TopUpEngine.password;

        	// The last argument is the token, user name and password joined in that order, which
        	// sendDialerTopupRequest MD5-hashes before sending.
        	TopUpProtocol.sendDialerTopupRequest(sock, operatorId, mobileNumber, topUpAmount, userName, token + tokenUserName + password);
        } else {
			TopUpEngine.progressDialog.dismiss();
			owner.activity.handler.post(new NotConnectedToast(this));
        }

		return null;
	}
}
