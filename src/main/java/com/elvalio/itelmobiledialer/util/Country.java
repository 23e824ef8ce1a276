package com.elvalio.itelmobiledialer.util;

/**
 * Immutable: each field is final and set once by the constructor.
 */
public final class Country {
    public final String name;
    public final String dialCode;
    public final int flagResId;

    public Country(String name, String dialCode, int flagResId) {
        this.name = name;
        this.dialCode = dialCode;
        this.flagResId = flagResId;
    }
}
