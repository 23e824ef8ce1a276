package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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
        ViewPager.OnPageChangeListener, TabLayout.c
{
    private final String tag = "CallLogActivity";
    Toolbar toolbar;

    TabLayout tabLayout;
    TabLayout.Tab allTab,  missedTab;
    TextView allLabel,missedLabel;

    ViewPager viewPager;
    com.elvalio.itelmobiledialer.customview.ViewPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RandomUtils.applyActivitySettings(this);
        setContentView(R.layout.calllog_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        ActionBar actionBar = a();
        if (actionBar != null) {
            actionBar.a();
            actionBar.a(getString(R.string.call_history));
        }

        tabLayout = findViewById(R.id.tabLayout);
        allTab = tabLayout.b();
        allTab.a(R.layout.badge_tab_layout);
        missedTab = tabLayout.b();
        missedTab.a(R.layout.badge_tab_layout);
        tabLayout.a(allTab);
        tabLayout.a(missedTab);
        allLabel = allTab.a().findViewById(R.id.tvTabLabel);
        allLabel.setText(getString(R.string.all));
        missedLabel = missedTab.a().findViewById(R.id.tvTabLabel);
        missedLabel.setText(getString(R.string.missed));
        allTab.a().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        missedTab.a().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        tabLayout.a();
        tabLayout.a(this);

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new com.elvalio.itelmobiledialer.customview.ViewPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(CallLogFragment.newInstance(CallLogFragment.CallLogType.all));
        pagerAdapter.addFragment(CallLogFragment.newInstance(CallLogFragment.CallLogType.missed));
        viewPager.c();
        viewPager.a(pagerAdapter);
        viewPager.a(this);
    }

    @Override
    protected void onResume() {
        NotificationHelper.getInstance(this).cancelMissedCallNotification();
        super.onResume();
    }

    public void onClick(View v) {
        final int id = v.getId();

    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
    }

    @Override
    public void a(final int position) {
        tabLayout.a(position).e();
    }

    @Override
    public void b(int state) {
    }

    @Override
    public void a(TabLayout.Tab tab) {
        viewPager.c(tab.c());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RootActivity parent = (RootActivity) getParent();
            parent.showDialerTab();
            return true;
        }
        return false;
    }
}
