package com.elvalio.itelmobiledialer.customview;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.l;
import androidx.fragment.app.v;

import java.util.ArrayList;
import java.util.List;

public final class FragmentTabAdapter extends v {
    private Fragment currentFragment;
    private List<Fragment> fragments = new ArrayList<>();

    public FragmentTabAdapter(l fragmentManager) {
        super(fragmentManager);
    }

    public final void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }

    @Override
    public final Fragment a(int position) {
        return this.fragments.get(position);
    }

    @Override
    public final int a() {
        return this.fragments.size();
    }

    @Override
    public final void a(ViewGroup container, int position, Object object) {
        if (this.currentFragment != object) {
            this.currentFragment = (Fragment) object;
        }
        super.a(container, position, object);
    }
}
