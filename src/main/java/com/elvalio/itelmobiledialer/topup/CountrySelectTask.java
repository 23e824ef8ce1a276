/*
 * Asks the server for the operators of one chosen country, reconnecting first if the socket is
 * down. The reply comes back through the engine as an operator-list broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.net.Socket;

final class CountrySelectTask extends AsyncTask {
	final CountrySelectedListener listener;
	/**
	 * Index into countryList.countries, so it only picks the right country while the spinner's
	 * order matches that list.
	 */
	final int position;

	protected final Object doInBackground(Object as[]) {
		if (!listener.activity.topUpEngine.isConnected()) {
			listener.activity.topUpEngine.connect();
		}
		if (listener.activity.topUpEngine.isConnected()) {
			Socket socket = listener.activity.topUpEngine.getSocket();
			// The request password is the country-list token followed by the user name and
			// password, in that order.
			String password = listener.activity.topUpEngine.countryList.token + TopUpEngine.userName + TopUpEngine.password;
			int countryCode = (listener.activity.topUpEngine.countryList.countries.get(position)).getCode();
			TopUpProtocol.sendOperatorListRequest(socket, password, countryCode, TopUpEngine.userName);
		} else {
			// The dialog is dismissed here because no reply broadcast will come to dismiss it.
			TopUpEngine.progressDialog.dismiss();
			listener.activity.handler.post(new CountryNotConnectedToast(this));
		}
		return null;
	}

	protected final void onPreExecute() {
		TopUpEngine.progressDialog.dismiss();
		TopUpEngine.progressDialog = ProgressDialog.show(listener.activity, "", listener.activity.getString(R.string.please_wait));
		TopUpEngine.progressDialog.setCancelable(true);
	}

	CountrySelectTask(CountrySelectedListener listener, int val) {
		this.listener = listener;
		position = val;
	}
}
