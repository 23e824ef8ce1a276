/*
 * Reacts on the UI side to the action strings that MobileMoneyConnector broadcasts after each
 * reply, reading the parsed data the connector left in its public fields. Each action closes the
 * shared progress dialog where needed and moves the activity on. Depending on the action, it loads
 * countries, shows an amount quote or its error, records a transfer in MessageStore, refreshes
 * saved statuses or retries the amount request. A login failure shows a toast and closes the
 * activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.b.MobileMoneyRecord;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class MoneyTransferReceiver extends BroadcastReceiver {
	final MoneyTransferActivity activity;

	MoneyTransferReceiver(MoneyTransferActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : " + intent.getAction());

		// After login, any transaction ids saved in MessageStore are sent for a status check,
		// which keeps the dialog up until that reply; with none saved, the dialog closes now.
		if(intent.getAction().equals("login_success_action")) {
			String[] idArr = MessageStore.getInstance(activity).getTransactionIds();
			if (idArr.length > 0) {
				activity.runRequest(idArr);

			} else {
				MobileMoneyConnector.progressDialog.dismiss();
			}
			if (MoneyTransferActivity.connector.countryList != null) {
				activity.items.addAll(MoneyTransferActivity.connector.countryList);
			}
			
		} else if(intent.getAction().equals("counrty_list_action")) {
			MobileMoneyConnector.progressDialog.dismiss();
			// Clearing and refilling keeps the list object that items already points to; only when
			// items is null does it take the connector's list itself.
			if (activity.items != null) {
				activity.items.clear();
				activity.items.addAll(MoneyTransferActivity.connector.countryList);
			} else {
				activity.items = MoneyTransferActivity.connector.countryList;
			}
			activity.switchToInputFragment();
			
		}else if(intent.getAction().equals("amount_action")) {
			MobileMoneyConnector.progressDialog.dismiss();
			// The reply has arrived, so a pending retry is cleared before the quote is judged.
			AmountRequestState.retryPending = false;
			MoneyTransferActivity.quote = MoneyTransferActivity.connector.amountResponse;
			String m = "";
			
			// Status "0" leads to the confirm step, after any dialog still held in
			// AmountRequestState is closed.
			if ("0".equals(MoneyTransferActivity.quote.status)) {
				if(AmountRequestState.dialog != null) {
					AmountRequestState.dialog.dismiss();
					AmountRequestState.dialog = null;
				}	
				activity.switchToConfirmFragment();
				
			} else {
				// A server message takes priority, so message must be non-null here; only an empty
				// message lets the status be mapped to a local string, e.g. "-2" to low_balance,
				// with unlisted codes falling back to unknown_error.
				if(MoneyTransferActivity.quote.message.length() > 0) {
					MoneyTransferActivity.showMessageDialog(activity, MoneyTransferActivity.quote.message, false);
				} else {
					switch (MoneyTransferActivity.quote.status) {
					case "-1":
						m = activity.getString(R.string.unknown_error);
						break;
					case "-2":
						m = activity.getString(R.string.low_balance);
						break;
					case "-4":
						m = activity.getString(R.string.agent_low_balance);
						break;
					case "-5":
						m = activity.getString(R.string.agent_rate_not_found);
						break;
					case "-8":
						m = activity.getString(R.string.amount_is_too_low);
						break;
					case "-9":
						m = activity.getString(R.string.amount_is_too_high);
						break;
					case "-10":
						m = activity.getString(R.string.invalid_amount);
						break;
					default:
						m = activity.getString(R.string.unknown_error);
						break;
					}

					MoneyTransferActivity.showMessageDialog(activity, m, false);
				}
			}
			
		} else if(intent.getAction().equals("money_transfer_action")) {
			MobileMoneyConnector.progressDialog.dismiss();
			if (MoneyTransferActivity.connector.transactionResult != null
					&& MoneyTransferActivity.transferDetails != null) {

				// Id and status must be decimal strings, because Integer.parseInt throws on
				// anything else here on the UI thread.
				if (!MoneyTransferActivity.connector.transactionResult.id.equals("")) {
					String currency = "";
					// A missing bankList makes this lookup throw, which is caught and leaves the
					// currency empty, so an amount of 50 is saved as "50 ".
					try {
						currency = MoneyTransferActivity.connector.bankList.currency;
					} catch (Exception e) {
						e.printStackTrace();
					}

					MobileMoneyRecord record = new MobileMoneyRecord(
							Integer.parseInt(MoneyTransferActivity.connector.transactionResult.id),
							MoneyTransferActivity.transferDetails.recipient, MoneyTransferActivity.transferDetails.amount
									+ " " + currency,
							Integer.parseInt(MoneyTransferActivity.connector.transactionResult.status),
							System.currentTimeMillis());

					// A non-empty recipient marks a new transfer to add; an empty one only updates
					// the stored status for that id.
					if (!MoneyTransferActivity.transferDetails.recipient.equals(""))
						MessageStore.getInstance(activity).addTransaction(record);
					else
						MessageStore.getInstance(activity).updateTransactionStatus(
								Integer.parseInt(MoneyTransferActivity.connector.transactionResult.id),
								Integer.parseInt(MoneyTransferActivity.connector.transactionResult.status));
				}

				Log.d("jdoe_money", MoneyTransferActivity.connector.transactionResult.id + " : " + MoneyTransferActivity.connector.transactionResult.status);

				// Any status other than 2, while the confirm dialog is still open, closes that
				// dialog, drops the connection and shows the server message with close set.
				if (Integer.parseInt(MoneyTransferActivity.connector.transactionResult.status) != 2
						&& ConfirmFragment.dialog != null) {
					ConfirmFragment.dialog.dismiss();
					ConfirmFragment.dialog = null;
					
					MoneyTransferActivity.dialogShowing = false;
					MoneyTransferActivity.connector.disconnect();
					MoneyTransferActivity.showMessageDialog(activity, MoneyTransferActivity.connector.transactionResult.message, true);
				}

				// Clears the cached quote, lists and result so the next transfer starts from fresh
				// server replies; quote must have been set by an earlier amount reply.
				MoneyTransferActivity.quote.reset();
				MoneyTransferActivity.connector.countryList = null;
				MoneyTransferActivity.connector.bankList = null;
				MoneyTransferActivity.connector.amountResponse = null;
				MoneyTransferActivity.connector.transactionResult = null;
				MoneyTransferActivity.transferDetails.reset();
				
			}else{
				// Without both a result and stored transfer details, the connection is simply
				// closed.
				MoneyTransferActivity.connector.disconnect();
			}		
		}

		// This chain is separate from the one above, but each action string matches only one
		// branch in the two chains combined.
		if (intent.getAction().equals("check_status_action")) {
			// Each returned status overwrites the stored one for its id; the report view is
			// refreshed only if its fragment is attached.
			for (TransactionInfo t : MoneyTransferActivity.connector.statusList) {
				MessageStore.getInstance(activity).updateTransactionStatus(Integer.parseInt(t.id),
						Integer.parseInt(t.status));
			}
			MobileMoneyConnector.progressDialog.dismiss();
			if (activity.reportFragment != null && activity.reportFragment.isAdded()) {
				activity.reportFragment.showTransfers();
			}

		} else if (intent.getAction().equals("bank_list_action")) {
			MobileMoneyConnector.progressDialog.dismiss();
			if (activity.inputFragment != null && activity.inputFragment.isAdded()) {
				activity.inputFragment.showOperators();
			}

		} else if (intent.getAction().equals("retry_amount_request_action")) {
			// Broadcast when a login reply shows a retry pending; the amount request is issued
			// again as a new task.
			new MoneyTransferActivity.CodeRequestTask(activity, MoneyTransferActivity.CodeRequestTask.AMOUNT).execute();

		} else if (intent.getAction().equals("login_failed_action")) {
			Toast.makeText(activity, R.string.money_login_failed, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
