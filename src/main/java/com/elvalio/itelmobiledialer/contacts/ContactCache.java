package com.elvalio.itelmobiledialer.contacts;

import java.util.HashMap;

public final class ContactCache {
	/**
	 * volatile makes a newly assigned map visible to other threads; it does not guard puts into a
	 * map.
	 */
	public static volatile HashMap<String, String> photoUris = new HashMap<String, String>();
	public static volatile HashMap<String, String> lookupKeys = new HashMap<String, String>();
	public static volatile HashMap<String, String> names = new HashMap<String, String>();
}
