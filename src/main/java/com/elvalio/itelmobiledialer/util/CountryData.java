package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Every country of CountryCodes by its name in the user's language, sorted by name. */
public final class CountryData {
    /**
     * Filled once when the class loads. After sorting, its order no longer matches the
     * CountryCodes arrays, so go by dialCode, not by index.
     */
    public static final List<Country> countries = new ArrayList<>();

    static {
        for (int i = 0; i < CountryCodes.isoCodes.length; i++) {
            // Names come from the default locale at class load; a later change of language does
            // not rename them.
            String name = new Locale("", CountryCodes.isoCodes[i]).getDisplayCountry();
            countries.add(new Country(name, CountryCodes.dialCodes[i], CountryCodes.flagIds[i]));
        }
        Collections.sort(countries, new CountryNameComparator());
    }

    private CountryData() {
    }
}
