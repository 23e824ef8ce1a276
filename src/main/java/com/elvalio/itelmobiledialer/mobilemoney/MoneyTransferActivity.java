package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;

/**
 * Mobile money transfer: country, bank or operator and service, a quote for the amount, the
 * confirmed transfer and the transfer report. Needs MobileMoneyConnector.setConnectionParams first.
 */
public class MoneyTransferActivity extends BaseActivity {
	/**
	 * Set in onCreate and read by the fragments and tasks. Like the other statics here, it
	 * outlives an activity instance.
	 */
	public static MobileMoneyConnector connector;
	public static MobileMoneyDataHelper quote = new MobileMoneyDataHelper();
	static TransferDetails transferDetails = new TransferDetails();
	static boolean dialogShowing;
	ArrayList<CountryInfo> items = new ArrayList<CountryInfo>();
	Handler handler = new Handler(Looper.getMainLooper());
	InputFragment inputFragment;
	ReportFragment reportFragment;
	private MoneyTransferReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_transfer);
		connector = MobileMoneyConnector.getInstance(this);
		// The static flags outlive the activity, so each new screen starts with no pending login
		// and no pending amount retry.
		LoginState.loginRequested = false;
		AmountRequestState.retryPending = false;

		receiver = new MoneyTransferReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_success_action");
		filter.addAction("counrty_list_action");
		filter.addAction("amount_action");
		filter.addAction("money_transfer_action");
		filter.addAction("check_status_action");
		filter.addAction("bank_list_action");
		filter.addAction("retry_amount_request_action");
		filter.addAction("login_failed_action");
		// the connector broadcasts app-wide with bare actions
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 a runtime receiver must say whether it is exported. NOT_EXPORTED limits
			// it to broadcasts from this app.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Sends the country list request, since loginRequested was just cleared.
		new DataLoadTask(this).execute();
	}

	@Override
	protected void onDestroy() {
		// The connection closes with the screen, but only if it is still connected.
		unregisterReceiver(receiver);
		if (connector.isConnected()) {
			connector.disconnect();
		}
		super.onDestroy();
	}

	public static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Not cancelable, so the user must press OK. close is passed on to DialogDismissListener.
	 */
	public static void showMessageDialog(MoneyTransferActivity activity, String message, boolean close) {
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogDismissListener(activity, close)).show();
	}

	void runRequest(String[] ids) {
		new SendRequestTask(this, ids).execute();
	}

	void switchToInputFragment() {
		// inputFragment is non-null only while the input fragment is the current one.
		inputFragment = new InputFragment();
		reportFragment = null;
		show(inputFragment);
	}

	void switchToConfirmFragment() {
		inputFragment = null;
		show(new ConfirmFragment());
	}

	/** Shows the transfer log and logs in to refresh the statuses of the stored transfers. */
	void switchToReportFragment() {
		inputFragment = null;
		reportFragment = new ReportFragment();
		show(reportFragment);
		// Set before DataLoadTask runs, so the task sends the login instead of the country list.
		LoginState.loginRequested = true;
		new DataLoadTask(this).execute();
	}

	/**
	 * replace swaps out whichever fragment is shown. No back stack entry is added.
	 */
	private void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.money_container, fragment).commit();
	}

	static void showProgress(MoneyTransferActivity activity) {
		// MobileMoneyConnector.progressDialog must already exist. A dialog that is showing is
		// reused; otherwise the old one is dismissed and a new one shown.
		if (!MobileMoneyConnector.progressDialog.isShowing()) {
			MobileMoneyConnector.progressDialog.dismiss();
			MobileMoneyConnector.progressDialog = ProgressDialog.show(activity,
					activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
		}
		MobileMoneyConnector.progressDialog.setCancelable(true);
	}

	/** Connects and sends the first request: the country list, or the login for the report. */
	static final class DataLoadTask extends AsyncTask {
		final MoneyTransferActivity activity;

		DataLoadTask(MoneyTransferActivity activity) {
			this.activity = activity;
		}

		protected final void onPreExecute() {
			showProgress(activity);
		}

		protected final Object doInBackground(Object[] params) {
			// Connects on demand. If the connect fails, the else branch runs.
			if (!connector.isConnected()) {
				connector.connect();
			}
			if (connector.isConnected()) {
				if (LoginState.loginRequested) {
					MobileMoneyProtocol.sendDialerLoginRequest(connector.getSocket(),
							MobileMoneyConnector.user, MobileMoneyConnector.password);
				} else {
					MobileMoneyProtocol.sendCountryListRequest(connector.getSocket(), MobileMoneyConnector.user);
				}
			} else {
				MobileMoneyConnector.progressDialog.dismiss();
				// UI work is posted to the main-looper handler because doInBackground runs off the
				// main thread.
				activity.handler.post(new ConnectionClosedRunnable(this));
			}
			return null;
		}
	}

	/** Sends a request of the logged-in session: the bank list, the quote or the transfer. */
	static final class CodeRequestTask extends AsyncTask {
		/**
		 * code picks the request: 1 the bank list, 2 the quote, 3 the transfer.
		 */
		static final int BANK_LIST = 1, AMOUNT = 2, TRANSFER = 3;
		final MoneyTransferActivity activity;
		final int code;

		CodeRequestTask(MoneyTransferActivity activity, int code) {
			this.activity = activity;
			this.code = code;
		}

		protected final void onPreExecute() {
			showProgress(activity);
		}

		protected final Object doInBackground(Object[] params) {
			// Unlike DataLoadTask this never reconnects, because these requests belong to the
			// logged-in session.
			if (!connector.isConnected()) {
				MobileMoneyConnector.progressDialog.dismiss();
				activity.handler.post(new ConnectionClosedToast(this));
				return null;
			}
			String user = MobileMoneyConnector.user;
			TransferDetails details = transferDetails;
			if (code == BANK_LIST) {
				// the packet proves the password with the session nonce (PacketBuilder.buildServiceTypePacket)
				MobileMoneyProtocol.sendServiceTypeRequest(connector.getSocket(), user,
						MobileMoneyConnector.password, "" + details.countryId);
			} else if (code == AMOUNT) {
				MobileMoneyProtocol.sendAmountRequest(connector.getSocket(), user, user, details.recipient,
						"" + details.countryId, details.operator, details.amount, details.service);
			} else {
				// The password is proven as md5Hex(nonce + user + password) and sent with the
				// nonce. For example, nonce "n1", user "u" and password "p" hash "n1up".
				String nonce = MobileMoneyProtocol.nonce;
				MobileMoneyProtocol.sendTransferRequest(connector.getSocket(),
						PacketBuilder.md5Hex(nonce + user + details.password), nonce, details.firstName,
						details.lastName, details.email, details.senderEmail, details.address, details.city);
			}
			return null;
		}
	}
}
