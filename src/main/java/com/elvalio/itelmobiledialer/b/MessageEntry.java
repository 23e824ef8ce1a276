package com.elvalio.itelmobiledialer.b;

public final class MessageEntry {
	public short type = 0;
	public String number;
	public long date;
	public String name;
	/**
	 * Defaults to 1, matching the deliverystatus column default in messages.
	 */
	public short deliveryStatus = 1;
}
