/*
 * Orders CodedEntry objects by name using String.compareTo, so the order is case-sensitive, with
 * uppercase before lowercase.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.Comparator;

final class OperatorComparator implements Comparator {
	final MobileTopUpActivity activity;

	OperatorComparator(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	public final int compare(Object obj, Object obj1) {
		return ((CodedEntry) obj).getName().compareTo(((CodedEntry) obj1).getName());
	}
}
