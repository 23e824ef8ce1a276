package com.elvalio.itelmobiledialer.b;

/**
 * Fields follow the sms_log columns, with id standing for _id and no date.
 */
public final class SmsRecord {
	public String number;
	public int type;
	public int id;
	public String content;
}
