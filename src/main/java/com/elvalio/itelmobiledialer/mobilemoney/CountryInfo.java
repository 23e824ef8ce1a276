package com.elvalio.itelmobiledialer.mobilemoney;

public final class CountryInfo {
	final int id;
	final String name;

	public CountryInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The country spinner's ArrayAdapter displays this name.
	 */
	public final String toString() {
		return name;
	}
}
