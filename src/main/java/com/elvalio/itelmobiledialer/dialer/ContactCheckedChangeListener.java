/*
 * Keeps the invite adapter's set of checked contact ids in step with the list's checkboxes. Each
 * toggle finds the row's view holder and adds or removes that row's contact id.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

final class ContactCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{

	final com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity.ContactListAdapter adapter;
	
	ContactCheckedChangeListener(com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity.ContactListAdapter contactlistadapter)
	{
		adapter = contactlistadapter;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		// The button sits two levels below the row view, and that row's tag holds the
		// ContactViewHolder, so a different layout nesting would make this cast fail.
		com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity.ContactViewHolder contactviewholder = (com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity.ContactViewHolder)((View)compoundButton.getParent().getParent()).getTag();
        // The state checks make each toggle idempotent, so a repeated callback never adds a
        // duplicate id or removes one twice.
        if(adapter.checkedIds.contains(Long.valueOf(contactviewholder.contactId)) && !isChecked)
        {
            adapter.checkedIds.remove(Long.valueOf(contactviewholder.contactId));
        } else
        if(!adapter.checkedIds.contains(Long.valueOf(contactviewholder.contactId)) && isChecked)
        {
            adapter.checkedIds.add(Long.valueOf(contactviewholder.contactId));
        }
	}

}
