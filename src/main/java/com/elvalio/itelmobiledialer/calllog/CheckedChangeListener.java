/*
 * Keeps the fragment's selectedIds in step with each row checkbox: ticking a box adds the row's
 * id, and unticking removes it and clears the select-all box.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final CallLogFragment.CallLogAdapter adapter;

    CheckedChangeListener(CallLogFragment.CallLogAdapter adapter) { this.adapter = adapter; }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The lookup depends on the checkbox sitting two levels below the row view that newView
        // tagged with its ViewHolder.
        CallLogFragment.ViewHolder holder = (CallLogFragment.ViewHolder) ((View) buttonView.getParent().getParent()).getTag();
        CallLogFragment fragment = adapter.getFragment();
        if (fragment.selectedIds.contains(holder.callId) && isChecked == false) {
            // Boxing the id makes remove match the value instead of treating it as an index; the
            // contains checks keep the list free of duplicates.
            fragment.selectedIds.remove(Long.valueOf(holder.callId));
            if (fragment.selectAllCheckBox.isChecked()) {
                fragment.selectAllCheckBox.setChecked(false);
            }
        } else if (!fragment.selectedIds.contains(holder.callId) && isChecked == true) {
            fragment.selectedIds.add(holder.callId);
        }
    }
}
