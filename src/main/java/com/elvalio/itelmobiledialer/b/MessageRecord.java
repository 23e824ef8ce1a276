package com.elvalio.itelmobiledialer.b;

public final class MessageRecord {
	public short messageType = 0;
	/**
	 * Starts at 0 here, unlike the deliverystatus column default of 1.
	 */
	public short deliveryStatus = 0;
	public short notification = 100;
	public long date;
	public String number;
	public String group;
	public String callerId;
	public String content;
}
