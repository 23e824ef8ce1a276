/*
 * Loads the app's own contact list from MessageStore for the contacts fragment, then registers the
 * resulting cursor with the base class against MessageStore.CONTENT_URI.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;

final class ContactsCursorLoader extends AbstractCursorLoader {
	final ContactsFragment contactsFragment;

	@Override
	public Cursor loadInBackground() {
		// The query runs on the loader's worker thread because this method delegates to
		// loadCursor.
		return loadCursor();
	}

	ContactsCursorLoader(ContactsFragment contactsFragment,
	                     Context context) {
		super(context);
		this.contactsFragment = contactsFragment;
	}

	@Override
	public Cursor loadCursor() {
		Cursor cursor;
		try {
			cursor = MessageStore.getInstance(contactsFragment.getActivity()).queryContacts();
		} catch (android.database.SQLException e1) {
			e1.printStackTrace();
			cursor = null;
		}
		// The observer is registered only when a real cursor came back.
		if (cursor != null) {
			final int totalCount = cursor.getCount();
			registerObserver(cursor, MessageStore.CONTENT_URI);
		}
		return cursor;
	}
}
