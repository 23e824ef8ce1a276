package com.elvalio.itelmobiledialer.util;

import java.util.Comparator;

final class CountryNameComparator implements Comparator<Country> {
    @Override
    public int compare(Country a, Country b) {
        // Compares char by char with case ignored, not by locale collation, so a name starting
        // with an accented letter sorts after "Z".
        return a.name.compareToIgnoreCase(b.name);
    }
}
