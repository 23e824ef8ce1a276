package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtils {

    public static boolean enabled = true;

    private RandomUtils() {
    }

    /** A random int, never negative (the media sender uses it as an index). */
    public static int nextInt() {
        return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
    }

    public static int getRandomId() {
        return nextInt();
    }

    /** Per-screen setup run before setContentView: the dialer's screens are portrait only. */
    public static void applyActivitySettings(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Whether the config names a dialer version newer than this app's. */
    public static boolean isUpdateAvailable() {
        // dialerVersion must not be null. An empty version means no update.
        String latest = SIPProvider.getConfig().dialerVersion.toString().trim();
        Context context = ContextHolder.getContext();
        if (latest.length() == 0 || context == null) {
            return false;
        }
        try {
            String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String[] a = latest.split("\\.");
            String[] b = current.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                // Keeps only the digits of each part. The appended "0" and the division by 10 turn
                // an empty part into 0 instead of a NumberFormatException: "2b" gives "20"/10 = 2,
                // and "" gives 0. A missing part counts as 0, so "1.2" equals "1.2.0".
                int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "") + "0") / 10 : 0;
                int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "") + "0") / 10 : 0;
                if (x != y) {
                    // The first differing part decides. Latest 1.10 against current 1.9 compares
                    // 10 with 9, so an update is available.
                    return x > y;
                }
            }
        } catch (Exception e) {
            // Also catches a part too long for an int once the "0" is added (nine digits or more),
            // and a missing package or a null versionName; each reports no update.
            e.printStackTrace();
        }
        return false;
    }

    /** The update dialog; mode 0 is a mandatory update, which the user cannot dismiss. */
    public static void showUpdateDialog(Activity activity, int mode) {
        StunInfo config = SIPProvider.getConfig();
        String reason = config.mandatoryUpdateReason.toString();
        // Mode 0 makes the dialog non-cancelable: back and outside taps do nothing. Only the
        // button is left, and it closes the screen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(reason.length() > 0 ? reason : activity.getString(R.string.update_message))
                .setCancelable(mode != 0)
                .setPositiveButton(R.string.update_button,
                        new UpdateClickListener(activity, config.autoUpdateUrl.toString()))
                .show();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this can throw a SecurityException; the catch
            // lets the code fall back to ANDROID_ID.
            id = tm.getDeviceId();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // ANDROID_ID is used whenever the device ID is missing, empty or failed to read.
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /**
     * The dial form of a typed number: digits only, without the international "00" or "+";
     * a national number (one leading 0) gets the country code of the user's own number.
     */
    public static String normalizeNumber(String number, String ownNumber) {
        String digits = number.replaceAll("\\D", "");
        // "00" is checked before "+", so "+0044..." also loses its "00".
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        // A "+" marks the number as already international, even when its digits start with 0. A
        // number without a leading 0 is kept as its digits.
        if (number.trim().startsWith("+") || !digits.startsWith("0") || ownNumber == null) {
            return digits;
        }
        String countryCode = CountryCodes.dialCodeOf(ownNumber.replaceAll("\\D", ""));
        // Example: typed "01711000001" with own number "8801711000001". The own code is "880", so
        // the result is "8801711000001". When no code is found for the own number, the digits stay
        // unchanged.
        return countryCode == null ? digits : countryCode + digits.substring(1);
    }

    /** The international (E.164) form of a number for the SIM's country, or null. */
    public static String formatNumber(String number) {
        TelephonyManager tm = (TelephonyManager) ContextHolder.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        if (iso == null || iso.length() == 0) {
            // With no SIM country (no SIM, or not ready), the default locale's country is used.
            iso = Locale.getDefault().getCountry();
        }
        // The ISO code is upper-cased for PhoneNumberUtils. It returns null when the number cannot
        // be parsed for that country.
        return PhoneNumberUtils.formatNumberToE164(number, iso.toUpperCase(Locale.US));
    }

    /** Call duration as [H:]MM:SS, counted in billing minutes of minInSec seconds. */
    public static CharSequence formatDuration(long duration, int minInSec) {
        // Scales real seconds to billing time. With minInSec 30, 90 s becomes 180 s, shown as
        // 03:00. With minInSec 0 or less, real time is shown.
        long seconds = minInSec > 0 ? duration * 60 / minInSec : duration;
        StringBuilder text = new StringBuilder();
        // Hours appear only from 3600 s up and are not padded: 3725 s shows 1:02:05.
        if (seconds >= 3600) {
            text.append(seconds / 3600).append(':');
            seconds %= 3600;
        }
        text.append(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        return text;
    }
}
