/*
 * Queries the system contacts provider for starred contacts, optionally narrowed by the fragment's
 * current search filter, sorted by display name in locale order. It runs on the loader's worker
 * thread through loadInBackground. When the query succeeds, the cursor is registered against the
 * contacts URI.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;

final class FavouritesCursorLoader extends AbstractCursorLoader {

	final ContactsFragment contactsFragment;

	@Override
	public Cursor loadInBackground() {
		return loadCursor();
	}

	FavouritesCursorLoader(ContactsFragment contactsFragment, Context context) {
		super(context);
		this.contactsFragment = contactsFragment;
	}

	@Override
	public Cursor loadCursor() {
		Context context;
		Cursor cursor;
		String[] projection;
		Uri contentUri;
		String currentFilter;

		try {
			context = getContext();
			// The filter is read from the fragment at load time, so each reload picks up the
			// latest search text.
			currentFilter = contactsFragment.currentFilter;

			// A null or empty filter queries all contacts. Any other text is URI-encoded and
			// appended to the filter URI, so "Ann Lee" becomes the path segment Ann%20Lee.
			if (currentFilter != null && !TextUtils.isEmpty(currentFilter)) {
				contentUri = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(currentFilter));
			} else {
				contentUri = android.provider.ContactsContract.Contacts.CONTENT_URI;
			}

			projection = new String[]{ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
			cursor = null;

			// STARRED is bound to the argument "1", so only favourites come back, with or without
			// a search filter.
			String selection = android.provider.ContactsContract.Contacts.STARRED + "=?";
			String[] selectionArgs = {"1"};
			cursor = context.getContentResolver().query(contentUri,
					projection, selection, selectionArgs, android.provider.ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


		} catch (android.database.SQLException e) {
			e.printStackTrace();
			cursor = null;
		}
		if (cursor != null) {
			final int totalCount = cursor.getCount();
			registerObserver(cursor, ContactsContract.Contacts.CONTENT_URI); // starring a contact reloads the favourites
		}
		return cursor;
	}
}
