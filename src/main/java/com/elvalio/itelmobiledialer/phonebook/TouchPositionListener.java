/*
 * Records where the contact list was last touched in static ContactsFragment fields.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

final class TouchPositionListener implements android.view.View.OnTouchListener {

	final ContactsFragment.ContactsAdapter adapter;

	TouchPositionListener(ContactsFragment.ContactsAdapter adapter) {
		this.adapter = adapter;
	}

	public final boolean onTouch(View view, android.view.MotionEvent motionEvent) {
		ContactsFragment.listTouchX = motionEvent.getX();
		ContactsFragment.listTouchY = motionEvent.getY();
		// Returning false leaves the event unconsumed, so normal clicks and scrolling still
		// happen.
		return false;
	}
}
