/*
 * Handles taps on the select-all box. Ticking fills selectedIds with every loaded row's _id, and
 * unticking empties it; either way the adapter rebinds so the row checkboxes follow.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

final class SelectAllClickListener implements View.OnClickListener {

    final CallLogFragment fragment;

    SelectAllClickListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        if (fragment.selectAllCheckBox.isChecked()) {
            fragment.selectAllCheckBox.setChecked(true);
            fragment.cursor.moveToFirst();
            fragment.selectedIds.clear();
            // Walks totalCount rows from the first, so only rows loaded so far are selected; for
            // example, loaded ids 9, 8 and 5 give [9, 8, 5]. The cursor is rewound afterward.
            for (int i = 0; i < fragment.totalCount; i++) {
                fragment.selectedIds.add(
                        fragment.cursor.getLong(
                                fragment.cursor.getColumnIndex("_id")));
                fragment.cursor.moveToNext();
            }
            fragment.cursor.moveToFirst();
        } else {
            fragment.selectAllCheckBox.setChecked(false);
            fragment.selectedIds.clear();

        }
        fragment.adapter.notifyDataSetChanged();
    }
}
