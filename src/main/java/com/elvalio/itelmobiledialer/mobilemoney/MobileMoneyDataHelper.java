package com.elvalio.itelmobiledialer.mobilemoney;

/** The quote the server gives for an amount. */
public final class MobileMoneyDataHelper {
	public String status = "";
	public String message = "";
	public String smsCost = "";
	public String orgCost = "";

	/**
	 * Empties every field, so a new quote never shows an old cost.
	 */
	public final void reset() {
		status = "";
		message = "";
		smsCost = "";
		orgCost = "";
	}
}
