package com.elvalio.itelmobiledialer.phonebook;

import androidx.appcompat.widget.SearchView;

final class SearchQueryListener implements SearchView.c {

	final ContactsFragment contactsFragment;

	SearchQueryListener(
			ContactsFragment contactsFragment_1) {
		contactsFragment = contactsFragment_1;
	}

	@Override
	public final boolean a(String s) {
		contactsFragment.filterContacts(s);
		return true;
	}
}
