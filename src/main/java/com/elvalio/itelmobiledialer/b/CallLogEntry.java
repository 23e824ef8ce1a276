package com.elvalio.itelmobiledialer.b;

public final class CallLogEntry {
	public short type = 0;
	public long duration = 0;
	public long timestamp;
	public String label;
	public boolean enabled = false;
	/**
	 * Defaults to 60, the same default the mininsec column of log gets.
	 */
	public int minInSec = 60;
}
