package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class TelephonyInfo {
    private String line1Number, line2Number;

    private TelephonyInfo() {
        // singleton
    }
    /**
     * Set on the first getInstance call; later calls return it without reading their context.
     */
    private static TelephonyInfo instance = null;

    public ArrayList<String> getSimNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        if (line1Number != null && line1Number.length() != 0)
            numbers.add(line1Number);
        if (line2Number != null && line2Number.length() != 0)
            numbers.add(line2Number);
        return numbers.size() == 0 ? null : numbers;
    }

    public static TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo();

            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            instance.line1Number = telephonyManager.getLine1Number();

            instance.line2Number = null;
            try {
                if (instance.line1Number == null || instance.line1Number.length() == 0) {
                    instance.line1Number = getLineNumber(context, "getLine1NumberGemini", 0);
                }
                instance.line2Number = getLineNumber(context, "getLine1NumberGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                e.printStackTrace();
                try {
                    if (instance.line1Number == null || instance.line1Number.length() == 0) {
                        instance.line1Number = getLineNumber(context, "getLine1Number", 0);
                    }
                    instance.line2Number = getLineNumber(context, "getLine1Number", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return instance;
    }

    /**
     * Invokes a public one-int method of that name on the manager's runtime class with slot. It
     * returns the result as a string, or null when the result is null. Any reflection or call
     * error is rethrown naming the method.
     */
    private static String getLineNumber(Context context, String telephonyMethod, int slot) throws GeminiMethodNotFoundException {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod(telephonyMethod, int.class);
            Object ob_phone = method.invoke(telephonyManager, slot);
            if (ob_phone != null) {
                return ob_phone.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(telephonyMethod);
        }

        return null;
    }

    private static class GeminiMethodNotFoundException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }
}
