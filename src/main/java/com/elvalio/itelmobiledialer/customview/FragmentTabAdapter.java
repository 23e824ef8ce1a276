/*
 * Serves a growing list of fragments to a pager by position and remembers which fragment the pager
 * last made primary. Fragments are added in order through addFragment, and that order fixes each
 * page's position and the page count the pager sees.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FragmentTabAdapter extends FragmentPagerAdapter {
    private Fragment currentFragment;
    private List<Fragment> fragments = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public final void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }

    @Override
    public final Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the fragment the pager now shows before passing the call on to the base adapter,
        // which does its own primary-item handling.
        if (this.currentFragment != object) {
            this.currentFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }
}
