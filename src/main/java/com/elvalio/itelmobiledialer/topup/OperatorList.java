package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * Operators of one country, their services, and the currency of the amounts.
 */
final class OperatorList {
	public String currency = "";
	public ArrayList<CodedEntry> operators = new ArrayList<CodedEntry>();
	// services.get(i) are the services of operators.get(i)
	public ArrayList<ArrayList<CodedEntry>> services = new ArrayList<ArrayList<CodedEntry>>();
}
