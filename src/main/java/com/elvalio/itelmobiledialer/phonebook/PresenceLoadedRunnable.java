package com.elvalio.itelmobiledialer.phonebook;

/** Redraws the contacts once the presence cache has reloaded. */
final class PresenceLoadedRunnable implements Runnable {

	final ContactsFragment contactsFragment;

	PresenceLoadedRunnable(ContactsFragment contactsFragment) {
		this.contactsFragment = contactsFragment;
	}

	public final void run() {
		// The rows stay as they are. getView reads the presence from the cache again.
		contactsFragment.adapter.notifyDataSetChanged();
	}
}
