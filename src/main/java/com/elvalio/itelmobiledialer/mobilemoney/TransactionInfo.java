package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * Fields start as empty strings, never null, until filled in.
 */
public final class TransactionInfo {
	public String id = "";
	public String status = "";
	public String message = "";
}
