/*
 * Pager adapter for the invite screen with a single page: the count is fixed at 1, and every
 * position yields a new ContactsFragment.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

final class InviteFriendsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
{
	
	final InviteFriendsActivity activity;
	
	InviteFriendsPagerAdapter(InviteFriendsActivity activity, FragmentManager manager)
	{
		super(manager);
		this.activity = activity;
	}

	@Override
	public final Fragment getItem(int i)
	{
		return new InviteFriendsActivity.ContactsFragment();
	}

	@Override
	public final int getCount()
	{
		return 1;
	}

}
