package com.elvalio.itelmobiledialer.b;

/**
 * Fields match the mobilemoneylog columns; amount is a String because that column is text.
 */
public final class MobileMoneyRecord {
	public int transactionId;
	public String number;
	public String amount;
	public int status;
	public long date;

	public MobileMoneyRecord( int transactionId, String number, String amount, int status, long date ) {
		this.transactionId = transactionId;
		this.number = number;
		this.amount = amount;
		this.status = status;
		this.date = date;
	}
}
