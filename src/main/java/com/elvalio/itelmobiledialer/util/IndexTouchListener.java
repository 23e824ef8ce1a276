package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.TreeMap;

/** Scrolls the indexed list to the first entry of the letter under the finger. */
final class IndexTouchListener implements View.OnTouchListener {
    final IndexFragment fragment;
    final int height;
    /**
     * Keys are y positions on the strip at its measured height; values are letter indexes.
     */
    final TreeMap<Double, Integer> offsets;

    IndexTouchListener(IndexFragment fragment, int height, TreeMap<Double, Integer> offsets) {
        this.fragment = fragment;
        this.height = height;
        this.offsets = offsets;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // the map covers the strip as measured; scale the touch onto it
        double y = view.getHeight() > 0 ? event.getY() * height / view.getHeight() : event.getY();
        // Example: the strip was measured at 520 and is now 260 tall; a touch at y 100 looks up
        // 200.
        Object index = IndexFragment.lookupIndex(offsets, y);
        // Index 0 is A, 25 is Z and 26 is "#"; anything above 26 selects nothing.
        if (index == null || (Integer) index > 26) {
            // Returning true consumes the touch even when nothing is picked, so later moves of the
            // same gesture still reach this listener.
            return true;
        }
        fragment.selectedIndex = (Integer) index;
        String letter = (Integer) index == 26 ? "#" : Character.toString((char) ('A' + (Integer) index));
        // A letter with no entries has no position; the list then stays where it is.
        Integer position = fragment.letterPositions.get(letter);
        if (position != null && fragment.indexedList != null) {
            fragment.indexedList.setSelection(position);
        }
        return true;
    }
}
