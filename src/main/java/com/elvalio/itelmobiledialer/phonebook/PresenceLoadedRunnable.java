package com.elvalio.itelmobiledialer.phonebook;

/** Redraws the contacts once the presence cache has reloaded. */
final class PresenceLoadedRunnable implements Runnable {

	final ContactsFragment contactsFragment;

	PresenceLoadedRunnable(ContactsFragment contactsFragment_1) {
		contactsFragment = contactsFragment_1;
	}

	public final void run() {
		contactsFragment.adapter.notifyDataSetChanged();
	}
}
