/*
 * Holds the token and the coded countries parsed from a country-list reply.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

final class CountryList {
	public String token = "";
	public ArrayList<CodedEntry> countries = new ArrayList<CodedEntry>();
}
