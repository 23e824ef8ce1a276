package com.elvalio.itelmobiledialer.b;

public final class MobileMoneyRecord {
	public int transactionId;
	public String number;
	public String amount;
	public int status;
	public long date;
}
