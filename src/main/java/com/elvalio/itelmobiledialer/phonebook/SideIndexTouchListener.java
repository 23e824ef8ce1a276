/*
 * Drives the side index strip from touches. Each event first stores its coordinates in static
 * ContactsFragment fields, then shows the selection through the fragment. The event is then passed
 * to the fragment's gesture detector. Press and move switch the strip to its pressed background,
 * and release restores it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SideIndexTouchListener implements android.view.View.OnTouchListener {

	final ContactsFragment contactsFragment;

	SideIndexTouchListener(ContactsFragment contactsFragment) {
		this.contactsFragment = contactsFragment;
	}

	public final boolean onTouch(View view, android.view.MotionEvent motionEvent) {
		ContactsFragment.sideIndexX = motionEvent.getX();
		ContactsFragment.sideIndexY = motionEvent.getY();
		if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN || motionEvent.getAction() == android.view.MotionEvent.ACTION_MOVE) {
			contactsFragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
		}
		// This runs for every action, including the final release.
		contactsFragment.showSideIndexSelection();
		// Only ACTION_UP hides the label and restores the normal background, so a cancelled
		// gesture leaves them as they were.
		if (motionEvent.getAction() == android.view.MotionEvent.ACTION_UP) {
			contactsFragment.sideIndexLabel.setVisibility(View.INVISIBLE);
			contactsFragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
		}
		// Whether the event is consumed depends on what the gesture detector returns.
		return contactsFragment.gestureDetector.onTouchEvent(motionEvent);
	}
}
