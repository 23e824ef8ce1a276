/*
 * Runnable that restarts loader 0 of a ContactsFragment with no arguments, using the fragment as
 * its callbacks, so the contact query runs again from scratch.
 */
package com.elvalio.itelmobiledialer.dialer;

final class LoaderStartRunnable implements Runnable
{

	final com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity.ContactsFragment fragment;
	
	LoaderStartRunnable(com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity.ContactsFragment contactsfragment)
	{
		fragment = contactsfragment;
	}
	
	@Override
	public final void run()
	{
		androidx.loader.app.LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
	}

}
