/*
 * Shows the call history as two swipeable tabs, All and Missed, each backed by a CallLogFragment
 * of the matching type inside a FragmentTabAdapter. The tab strip and the pager keep each other in
 * step: a swipe selects the tab at the same index, and a tab tap moves the pager there, so tabs
 * and fragments must be added in the same order. Resuming clears the missed-call notification, and
 * Back returns the enclosing RootActivity to its dialer tab.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/**
 * Call Log Activity
 * Controls all related to recent call
 */

public class CallLogActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener
{
    private final String tag = "CallLogActivity";
    Toolbar toolbar;

    TabLayout tabLayout;
    /**
     * Both tabs use the same badge layout; their badges are hidden in onCreate, and only the label
     * text differs.
     */
    TabLayout.Tab allTab,  missedTab;
    TextView allLabel,missedLabel;

    ViewPager viewPager;
    com.elvalio.itelmobiledialer.customview.FragmentTabAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RandomUtils.applyActivitySettings(this);
        // a tab takes RootActivity's theme, action bar included: the toolbar below replaces it
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calllog_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(getString(R.string.call_history));
        }

        tabLayout = findViewById(R.id.tabLayout);
        allTab = tabLayout.newTab();
        allTab.setCustomView(R.layout.badge_tab_layout);
        missedTab = tabLayout.newTab();
        missedTab.setCustomView(R.layout.badge_tab_layout);
        tabLayout.addTab(allTab);
        tabLayout.addTab(missedTab);
        allLabel = allTab.getCustomView().findViewById(R.id.tvTabLabel);
        allLabel.setText(getString(R.string.all));
        missedLabel = missedTab.getCustomView().findViewById(R.id.tvTabLabel);
        missedLabel.setText(getString(R.string.missed));
        allTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        missedTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        // Clearing first leaves this activity as the only tab listener; tab 0 is All and tab 1 is
        // Missed.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(this);

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new com.elvalio.itelmobiledialer.customview.FragmentTabAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(CallLogFragment.newInstance(CallLogFragment.CallLogType.all));
        pagerAdapter.addFragment(CallLogFragment.newInstance(CallLogFragment.CallLogType.missed));
        // Fragments are added in the same order as the tabs, so page index i and tab index i show
        // the same list.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        // Runs before super on every return to this screen, so the missed-call notification is
        // gone whenever the log is shown.
        NotificationHelper.getInstance(this).cancelMissedCallNotification();
        super.onResume();
    }

    public void onClick(View v) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Selecting a tab that is already selected goes to onTabReselected, not onTabSelected, so
        // this does not call setCurrentItem again.
        tabLayout.getTabAt(position).select();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The cast needs the parent activity to be a RootActivity. Returning true consumes
            // Back, so this screen is not finished; any other key returns false.
            RootActivity parent = (RootActivity) getParent();
            parent.showDialerTab();
            return true;
        }
        return false;
    }
}
