/*
 * Opens the contact details screen for a tapped row, passing along the name, id and photo URI that
 * this listener was built with.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

final class ContactClickListener implements android.view.View.OnClickListener {

	final ContactsFragment.ContactsAdapter adapter;
	final String name;
	final long contactId;
	final String photoUri;

	ContactClickListener(ContactsFragment.ContactsAdapter adapter, String name, long contactId, String photoUri) {
		this.adapter = adapter;
		this.name = name;
		this.contactId = contactId;
		this.photoUri = photoUri;
	}

	public final void onClick(View view) {
		Intent intent = new Intent(adapter.contactsFragment.getActivity(), ShowDetailsActivity.class);
		// The keys name, _id and photoURI must match what ShowDetailsActivity reads in onCreate; a
		// mismatched key gives it a null name or an id of -1.
		intent.putExtra("name", name);
		intent.putExtra("_id", contactId);
		intent.putExtra("photoURI", photoUri);
		adapter.contactsFragment.startActivity(intent);
	}
}
