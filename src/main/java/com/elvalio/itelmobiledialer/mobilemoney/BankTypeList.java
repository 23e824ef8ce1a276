package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

public final class BankTypeList {
	public String currency = "";
	public ArrayList<String> operators = new ArrayList<String>();
	/**
	 * topupNames.get(i) lists the services of operators.get(i).
	 */
	public ArrayList<ArrayList<String>> topupNames = new ArrayList<ArrayList<String>>();
}
