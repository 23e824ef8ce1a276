package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;

/**
 * Static, so it is shared across activity instances. MoneyTransferActivity clears retryPending in
 * onCreate.
 */
final class AmountRequestState {
	/** A quote was asked for and is to be asked again if the server makes the client log in anew. */
	static boolean retryPending;
	/** The amount dialog; it stays open until a quote is accepted. */
	static Dialog dialog;
}
