package com.elvalio.itelmobiledialer.data;

/** One phone number of a contact, with its type label; status 1 when the number uses the app. */
public final class ContactNumber {
    public String number;
    public CharSequence type;
    /**
     * Starts at 0, so a number counts as not using the app until set.
     */
    public int status;
}
