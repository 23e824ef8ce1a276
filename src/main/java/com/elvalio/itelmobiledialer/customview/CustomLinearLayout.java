package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** The side index of a list: one label per initial letter, stacked top to bottom. */
public class CustomLinearLayout extends LinearLayout {
    private ArrayList<Object[]> indexList = new ArrayList<>();

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Entries {letter, first row, last row} of a cursor sorted by the column; closes the cursor. */
    public static ArrayList<Object[]> getIndexList(Cursor cursor, String column) {
        ArrayList<Object[]> list = new ArrayList<>();
        int columnIndex = cursor.getColumnIndex(column);
        Object[] current = null;
        while (cursor.moveToNext()) {
            String name = cursor.getString(columnIndex);
            // Null and empty names, and names starting with anything but a letter, go under "#".
            char first = name == null || name.length() == 0 ? '#' : Character.toUpperCase(name.charAt(0));
            String letter = Character.isLetter(first) ? String.valueOf(first) : "#";
            // Rows with the same letter must be adjacent, so the cursor has to be sorted by the
            // column. For example, "Ann", "bob", "Bill" give {A,0,0} and {B,1,2}.
            if (current == null || !current[0].equals(letter)) {
                current = new Object[]{letter, cursor.getPosition(), cursor.getPosition()};
                list.add(current);
            } else {
                // Only the last row moves; the first row stays as it was when the letter began.
                current[2] = cursor.getPosition();
            }
        }
        cursor.close();
        return list;
    }

    public void setIndexList(ArrayList<Object[]> list) {
        indexList = list;
        removeAllViews();
        for (Object[] entry : list) {
            TextView label = new TextView(getContext());
            label.setText((String) entry[0]);
            label.setGravity(Gravity.CENTER);
            // Height 0 with weight 1 gives every label an equal share of the height.
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
