package com.elvalio.itelmobiledialer.phonebook;

final class SetTextRunnable implements Runnable {

	final ContactsFragment contactsFragment;
	final String text;

	SetTextRunnable(ContactsFragment contactsFragment_1, String s) {
		contactsFragment = contactsFragment_1;
		text = s;
	}

	public final void run() {
		contactsFragment.sideIndexLabel.setText(text);
	}
}
