package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Claims the touch that starts on the side index, so the side index gets the moves that follow. */
final class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

	@Override
	public final boolean onDown(MotionEvent motionEvent) {
		// Returning false here would make the detector drop the rest of the gesture.
		return true;
	}
}
