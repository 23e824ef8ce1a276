package com.elvalio.itelmobiledialer.topup;

final class AmountResponse {
	/**
	 * "0" lets the top-up go on; any other value shows statusMessage instead.
	 */
	public String balanceStatus = "";
	public String statusMessage = "";
	public String orgCost = "";
	public String topUpAmount = "";
	public String systemCurrency = "";
}
