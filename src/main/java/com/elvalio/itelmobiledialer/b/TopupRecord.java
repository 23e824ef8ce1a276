package com.elvalio.itelmobiledialer.b;

/**
 * Fields match the topuplog columns; amount is a String because that column is text.
 */
public final class TopupRecord {
	public int topupId;
	public String number;
	public String amount;
	public int status;
	public long date;
	
	public TopupRecord( int topupId, String number, String amount,int status, long date ) {
		this.topupId = topupId;
		this.number = number;
		this.amount = amount;
		this.status = status;
		this.date = date;
	}	
}
