/*
 * Sets the side index label's text when run, so a caller can queue that change as a Runnable.
 */
package com.elvalio.itelmobiledialer.phonebook;

final class SetTextRunnable implements Runnable {

	final ContactsFragment contactsFragment;
	final String text;

	SetTextRunnable(ContactsFragment contactsFragment, String text) {
		this.contactsFragment = contactsFragment;
		this.text = text;
	}

	public final void run() {
		contactsFragment.sideIndexLabel.setText(text);
	}
}
