package com.elvalio.itelmobiledialer.topup;

/**
 * A server item: a numeric code and the name shown in the spinners.
 */
final class CodedEntry {
	private final int code;
	private final String name;

	CodedEntry(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public final int getCode() {
		return code;
	}

	public final String getName() {
		return name;
	}
}
