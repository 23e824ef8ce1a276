/*
 * Pairs two strings in fields readable only within this package.
 */
package com.elvalio.itelmobiledialer.util;

public final class StringPair {
    String first;
    String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
