package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * Cleared in MoneyTransferActivity.onCreate. DataLoadTask reads it to choose between the login and
 * the country list.
 */
final class LoginState {
	/** Set when the login is asked for the transfer report (status check), not for a new transfer. */
	static boolean loginRequested;
}
