package com.elvalio.itelmobiledialer.a;

import java.util.HashMap;

public final class LookupCache {
	public static volatile HashMap<String, String> primaryCache = new HashMap<String, String>();
	public static volatile HashMap<String, String> secondaryCache = new HashMap<String, String>();
	public static volatile HashMap<String, String> tertiaryCache = new HashMap<String, String>();
}
