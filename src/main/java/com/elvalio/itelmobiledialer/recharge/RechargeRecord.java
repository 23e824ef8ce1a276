package com.elvalio.itelmobiledialer.recharge;

import java.util.ArrayList;
import java.util.HashMap;

/** One recharge of the billing server's history; its text is the list's line. */
public final class RechargeRecord {
    private final String date;
    private final String amount;
    private final String currency;
    private final String serial;

    private RechargeRecord(String date, String amount, String currency, String serial) {
        this.date = date;
        this.amount = amount;
        this.currency = currency;
        this.serial = serial;
    }

    /**
     * Reads a history reply, "status=122<br/>date=..,type=..,amount=..,currency=..,serial=..<br/>...", and adds
     * the recharges of the given payment type. False when the status is not "history found" or a record is
     * unreadable.
     */
    public static boolean parseRecords(int type, String body, ArrayList<RechargeRecord> records) {
        // split always returns at least one part, so parts[0] exists; an empty body fails the
        // status check. Trailing empty parts are dropped by split.
        String[] parts = body.trim().split("<br/>");
        if (!parts[0].trim().equals("status=122")) {
            return false;
        }
        // Records are gathered here first, so a reply that fails partway leaves the caller's list
        // unchanged.
        ArrayList<RechargeRecord> found = new ArrayList<RechargeRecord>();
        for (int i = 1; i < parts.length; i++) {
            HashMap<String, String> fields = new HashMap<String, String>();
            for (String field : parts[i].split(",")) {
                // Only the first '=' splits, so "serial=a=b" gives serial "a=b". A field with no
                // '=' fails the whole reply.
                int equals = field.indexOf('=');
                if (equals < 0) {
                    return false;
                }
                fields.put(field.substring(0, equals).trim(), field.substring(equals + 1).trim());
            }
            // type is not required: a record without it is readable but never matches below.
            if (fields.get("date") == null || fields.get("amount") == null || fields.get("currency") == null
                    || fields.get("serial") == null) {
                return false;
            }
            // Recharges of other payment types are skipped, not treated as errors.
            if (String.valueOf(type).equals(fields.get("type"))) {
                found.add(new RechargeRecord(fields.get("date"), fields.get("amount"), fields.get("currency"),
                        fields.get("serial")));
            }
        }
        records.addAll(found);
        return true;
    }

    @Override
    public String toString() {
        // Two spaces after the date, e.g. date "d", amount "10", currency "EUR", serial "42" gives
        // "d  10 EUR, card 42".
        return date + "  " + amount + " " + currency + ", card " + serial;
    }
}
