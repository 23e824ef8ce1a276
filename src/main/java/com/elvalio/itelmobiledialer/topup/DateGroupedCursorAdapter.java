/*
 * Builds a list adapter over a cursor sorted by time that puts a date header before each run of
 * rows from the same day. Both the constructor and changeCursor scan the whole cursor once. For
 * each list position they record whether it is a header and how many headers come at or before it.
 * Subclasses read rows by calling getItem, which leaves the shared cursor on the matching row.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class DateGroupedCursorAdapter extends BaseAdapter {

	/**
	 * Header label for each list position that is a header: "Today", "Yesterday", or the formatted
	 * date.
	 */
	protected HashMap<Integer, String> headers;
	// each entry holds the number of headers before it, so position minus it is the cursor row
	protected ArrayList<Integer> positions;
	protected Cursor cursor;
	/**
	 * One flag per list position, true for a header, kept the same length as positions.
	 */
	private ArrayList<Boolean> headerFlags;
	
	/**
	 * Headers start only where the formatted date changes, so the scan assumes rows of the same
	 * day are next to each other. Example: rows from today, today, then day D give header(0),
	 * row(1), row(1), header(1), row(2). Position 4 minus 2 is cursor row 2.
	 */
	public DateGroupedCursorAdapter(Cursor cursor, String timestampColumn) {
		super();
		this.cursor = cursor;
	    final long millisInDay = 24 * 60 * 60 * 1000;
	    this.headers = new HashMap<Integer, String>();
	    this.positions = new ArrayList<Integer>();
	    this.headerFlags = new ArrayList<Boolean>();
	    int i = 0;
	    // Days are compared by this formatted text in the default time zone and locale, not by
	    // timestamps.
	    DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
	    int groupCount = 0;
	    String previous = "";
	    if (this.cursor != null) {
    		if (this.cursor.moveToFirst()) {
    			do {
    				String date = formatter.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(timestampColumn))));
    				if (!previous.equals(date)) {
    					// Today and yesterday are judged against the clock at the time of the
    					// scan, so the labels don't change until the cursor is rescanned.
    					if (date.equals(formatter.format(new Date()))) {
    						headers.put(i, "Today");
    					} else if (date.equals(formatter.format(new Date(System.currentTimeMillis() - millisInDay)))) {    						
    						headers.put(i, "Yesterday");
    					} else {
    						headers.put(i, date);
    					}
    					// A header records groupCount before the increment, so the header's
    					// position minus it is the cursor index of its group's first row.
    					positions.add(groupCount);
    					headerFlags.add(true);
    					previous = date;
    					groupCount++;
    					i++;
    				}
    				positions.add(groupCount);
    				headerFlags.add(false);
    				i++;
    			} while (this.cursor.moveToNext());    			
    		}
    	}
	    
	}
	
	/**
	 * Repeats the constructor's scan for a new cursor and replaces all three tables. It does not
	 * call notifyDataSetChanged itself.
	 */
	public final void changeCursor(Cursor cursor, String timestampColumn) {
		this.cursor = cursor;
	    final long millisInDay = 24 * 60 * 60 * 1000;
	    this.headers = new HashMap<Integer, String>();
	    this.positions = new ArrayList<Integer>();
	    this.headerFlags = new ArrayList<Boolean>();
	    int i = 0;
	    DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
	    int groupCount = 0;
	    String previous = "";
	    if (this.cursor != null) {
    		if (this.cursor.moveToFirst()) {
    			do {
    				String date = formatter.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(timestampColumn))));
    				if (!previous.equals(date)) {
    					if (date.equals(formatter.format(new Date()))) {
    						headers.put(i, "Today");
    					} else if (date.equals(formatter.format(new Date(System.currentTimeMillis() - millisInDay)))) {    						
    						headers.put(i, "Yesterday");
    					} else {
    						headers.put(i, date);
    					}
    					positions.add(groupCount);
    					headerFlags.add(true);
    					previous = date;
    					groupCount++;
    					i++;
    				}
    				positions.add(groupCount);
    				headerFlags.add(false);
    				i++;
    			} while (this.cursor.moveToNext());    			
    		}
    	}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 1 is a header and type 0 is a row, matching the two view types reported above.
		if (headerFlags.get(position)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int getCount() {
		return positions.size();
	}

	@Override
	public Object getItem(int position) {
		// For a header position this lands on the first row of its group. The method always
		// returns null, so callers read the row from the cursor.
		if (cursor != null) {
			cursor.moveToPosition(position - positions.get(position));
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	

}
