package com.elvalio.itelmobiledialer.mobilemoney;

/** What the user entered for the transfer under way (MoneyTransferActivity.transferDetails). */
final class TransferDetails {
	/**
	 * Fields default to empty strings, never null, so readers need no null checks.
	 */
	int countryId;
	String operator = "";
	String service = "";
	String recipient = "";
	String amount = "";
	String firstName = "";
	String lastName = "";
	String email = "";
	String senderEmail = "";
	String address = "";
	String city = "";
	String password = "";

	/**
	 * Puts every field back to its starting value, including the password.
	 */
	final void reset() {
		countryId = 0;
		operator = "";
		service = "";
		recipient = "";
		amount = "";
		firstName = "";
		lastName = "";
		email = "";
		senderEmail = "";
		address = "";
		city = "";
		password = "";
	}
}
