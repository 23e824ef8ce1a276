package com.elvalio.itelmobiledialer.topup;

import android.content.Context;

import com.elvalio.itelmobiledialer.database.MessageStore;

/**
 * Lets a status be written into the message store with only a context at hand.
 */
final class StatusRequester {
	final Context context;

	StatusRequester(Context context) {
		this.context = context;
	}

	// the server's status of a top-up goes into its log row
	public final void updateStatus(int topUpId, int status) {
		MessageStore.getInstance(context).updateTopUpStatus(topUpId, status);
	}
}
