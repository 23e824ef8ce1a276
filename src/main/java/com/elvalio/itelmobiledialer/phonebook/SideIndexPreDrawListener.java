/*
 * Rebuilds the side index just before the view is drawn, once per request. The static
 * ContactsFragment.drawSideIndex flag asks for the rebuild and is cleared here, so later draws
 * skip the work. The query covers contacts that have a phone number, filtered by the search text
 * when there is any. The display names from the result are turned into the index list.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.util.Log;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

final class SideIndexPreDrawListener implements android.view.ViewTreeObserver.OnPreDrawListener {

	final ContactsFragment contactsFragment;

	SideIndexPreDrawListener(ContactsFragment contactsFragment) {
		this.contactsFragment = contactsFragment;
	}

	public final boolean onPreDraw() {
		Cursor cursor;
		if (ContactsFragment.drawSideIndex) {
			// The flag is cleared before querying, so a query that returns null does not retry on
			// the next frame.
			ContactsFragment.drawSideIndex = false;
			Log.d("Mkhan", "On Pre draw drawSideIndex " + ContactsFragment.drawSideIndex);
			// An empty search field queries all contacts; otherwise the field's text is appended
			// to the filter URI.
			if (contactsFragment.searchField.getText().toString().equals("")) {
				Log.d("Mkhan", "empty search text");
				cursor = ContactsFragment.appContext.getContentResolver().query(
						android.provider.ContactsContract.Contacts.CONTENT_URI,
						(new String[]{"_id", "display_name"}),
						"has_phone_number = '1'", null,
						"display_name COLLATE LOCALIZED ASC");
			} else {
				Log.d("Mkhan", "nonempty search text");
				cursor = ContactsFragment.appContext.getContentResolver().query(
						android.net.Uri.withAppendedPath(
								android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI,
								contactsFragment.searchField.getText().toString()),
						(new String[]{"_id", "display_name"}),
						"has_phone_number = '1'", null,
						"display_name COLLATE LOCALIZED ASC");
			}
			if (cursor != null) {
				// The index is built from the display_name column. After each rebuild the label is
				// hidden and the strip is reset to its normal background.
				contactsFragment.sideIndex.setIndexList(CustomLinearLayout.getIndexList(cursor, "display_name"));
				contactsFragment.sideIndexLabel.setVisibility(android.view.View.INVISIBLE);
				contactsFragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
			}
		}
		// Returning true lets this frame's draw go ahead.
		return true;
	}
}
