/*
 * Sends the amount request built from the form, reconnecting first if needed. The operator is
 * found by name in the cached operator list. The service is taken from that operator's service
 * list at the service spinner's position. The server's reply comes back through the engine as an
 * amount broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.net.Socket;

final class SubmitTopUpTask extends AsyncTask {
	final SubmitClickListener listener;

	SubmitTopUpTask(SubmitClickListener listener) {
		this.listener = listener;
	}

	protected final void onPreExecute() {
		TopUpEngine.progressDialog.dismiss();
		TopUpEngine.progressDialog = ProgressDialog.show(listener.activity, "", listener.activity.getString(R.string.please_wait));
		TopUpEngine.progressDialog.setCancelable(true);
	}

	protected final Object doInBackground(Object[] aobj) {
		if (!listener.activity.topUpEngine.isConnected()) {
			listener.activity.topUpEngine.connect();
		}
		if (listener.activity.topUpEngine.isConnected()) {			
			// The loop stops at the first operator whose name equals the spinner text. If none
			// matches, the index ends at the list size and the get below throws
			// IndexOutOfBoundsException.
			listener.activity.operatorIndex = 0;
			for (CodedEntry ce : listener.activity.topUpEngine.operatorList.operators) {
				if (ce.getName().equals(listener.activity.operatorSpinner.getSelectedItem().toString())) {
					break;
				}
				listener.activity.operatorIndex++;
			}
			Socket socket = listener.activity.topUpEngine.getSocket();
			String amount = listener.activity.amountField.getText().toString();
			int operatorCode = (listener.activity.topUpEngine.operatorList.operators.get(listener.activity.operatorIndex)).getCode();
			// services is indexed in parallel with operators, so both lists must stay the same
			// length and order.
			int serviceCode = (listener.activity.topUpEngine.operatorList.services.get(listener.activity.operatorIndex).get(listener.activity.serviceSpinner.getSelectedItemPosition())).getCode();
			String userName = TopUpEngine.userName;
			// Same token, user name and password combination used by the country task.
			String password = listener.activity.topUpEngine.countryList.token + TopUpEngine.userName + TopUpEngine.password;
			TopUpProtocol.sendAmountRequest(socket, amount, operatorCode, serviceCode, userName, password);
		} else {
			TopUpEngine.progressDialog.dismiss();
			listener.activity.handler.post(new SubmitNotConnectedToast(this));
		}
		return null;
	}
}
