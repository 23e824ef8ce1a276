package com.elvalio.itelmobiledialer.b;

/**
 * Plain holder with public fields and no constructor; recordType defaults to 1.
 */
public final class LogRecord {
	public String contactName;	
	public String number;	
	public long date;
	public short recordType = 1;
}
