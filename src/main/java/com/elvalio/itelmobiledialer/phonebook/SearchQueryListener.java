/*
 * Filters the contact list live as the user types in the search view; submitting adds nothing.
 */
package com.elvalio.itelmobiledialer.phonebook;

import androidx.appcompat.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {

	final ContactsFragment contactsFragment;

	SearchQueryListener(
			ContactsFragment contactsFragment) {
		this.contactsFragment = contactsFragment;
	}

	@Override
	public final boolean onQueryTextSubmit(String s) {
		// Returning false leaves the submit to the SearchView's default handling.
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String s) {
		contactsFragment.filterContacts(s);
		// True marks each text change as handled here.
		return true;
	}
}
