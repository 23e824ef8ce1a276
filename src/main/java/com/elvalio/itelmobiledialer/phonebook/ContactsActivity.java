package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** The contacts tab of the main screen: it holds the contacts fragment. */
public class ContactsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the fragment manager restores the fragment itself. Adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactsFragment()).commit();
		}
	}
}
