package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyConnector;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactsActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeHistoryActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.topup.TopUpEngine;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** The app's main screen: a tab for each part of the dialer, with the dialer service bound. */
@SuppressWarnings("deprecation")
public class RootActivity extends TabActivity
{
	/**
	 * The tags that handleIntent, showDialerTab and dialer() use to find the tabs.
	 */
	static final String DIALER_TAB = "dialer";
	static final String NOTIFICATIONS_TAB = "notifications";
	static final String CALL_LOG_TAB = "calllog";
	static final String CONTACTS_TAB = "contacts";

	private DialerServiceBinder serviceBinder;
	private SplashExitReceiver exitReceiver;
	private SignupRouteReceiver signupRouteReceiver;
	private boolean signupOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		// Started before binding, so the service keeps running after onDestroy unbinds.
		startService(new Intent(this, DialerService.class));
		serviceBinder = new DialerServiceBinder(this).bind();
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(DIALER_TAB).setIndicator(getString(R.string.tab_dialer))
				.setContent(new Intent(this, ITelMobileDialerGUI.class)));
		tabHost.addTab(tabHost.newTabSpec(CALL_LOG_TAB).setIndicator(getString(R.string.call_history))
				.setContent(new Intent(this, CallLogActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(CONTACTS_TAB).setIndicator(getString(R.string.contacts))
				.setContent(new Intent(this, ContactsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(NOTIFICATIONS_TAB).setIndicator(getString(R.string.tab_notifications))
				.setContent(new Intent(this, NotificationActivity.class)));
		// Runs after the tabs exist, because it selects them by tag.
		handleIntent(getIntent());
		exitReceiver = new SplashExitReceiver(this);
		signupRouteReceiver = new SignupRouteReceiver(this);
		// Both receivers are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("splash_intent"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signupRouteReceiver,
				new IntentFilter(DialerService.GUI_ACTION));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		openSignupIfNeeded();
	}

	/** Without an account the user signs up: by SMS when the operator has signup numbers. */
	final void openSignupIfNeeded()
	{
		SharedPreferences account = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// Opens at most once per activity instance. An account counts only when both the username
		// and the password are non-empty.
		if (signupOpened || !DialerStatus.isReady() || (account.getString("username", "").length() > 0
				&& account.getString("password", "").length() > 0))
		{
			return;
		}
		signupOpened = true;
		startActivity(new Intent(this, SIPProvider.getConfig().signupNumbers.isEmpty()
				? SignupActivity.class : SignupActivityWithSMS.class));
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored, so a later getIntent returns this intent and not the one that started the
		// activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/** Notifications open a tab: "hi"="im" a message, "missed"="missed" a missed call. */
	private void handleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		// The missed-call extra is tested first, so if both extras are set the call log wins.
		if ("missed".equals(intent.getStringExtra("missed")))
		{
			getTabHost().setCurrentTabByTag(CALL_LOG_TAB);
		}
		else if ("im".equals(intent.getStringExtra("hi")))
		{
			showDialerTab();
		}
	}

	public final void showDialerTab()
	{
		getTabHost().setCurrentTabByTag(DIALER_TAB);
	}

	private ITelMobileDialerGUI dialer()
	{
		// The activity started inside the dialer tab; the LocalActivityManager returns null if
		// that tab has not been started.
		return (ITelMobileDialerGUI) getLocalActivityManager().getActivity(DIALER_TAB);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.root_menu, menu);
		return true;
	}

	/** The operator's config decides which services the menu offers. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown, so the items follow the current config.
		StunInfo config = SIPProvider.getConfig();
		menu.findItem(R.id.menu_top_up).setVisible(config.TOPUP);
		menu.findItem(R.id.menu_money_transfer).setVisible(config.moneyTransferPort > 0);
		menu.findItem(R.id.menu_recharge).setVisible(!config.billingUrl.isEmpty());
		menu.findItem(R.id.menu_recharge_history).setVisible(!config.billingUrl.isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}

	private static String dotted(int ip)
	{
		return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_op_code)
		{
			// Switching to the tab first makes sure its activity exists before dialer() fetches
			// it.
			showDialerTab();
			dialer().showOpCodeDialog();
			return true;
		}
		if (item.getItemId() == R.id.menu_invite)
		{
			startActivity(new Intent(this, InviteFriendsActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_about)
		{
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		// The account and the config are read only for the items below, which pass them on.
		SharedPreferences account = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		String user = account.getString("username", "");
		String password = account.getString("password", "");
		StunInfo config = SIPProvider.getConfig();
		if (item.getItemId() == R.id.menu_top_up)
		{
			TopUpEngine.configure(user, password, dotted(config.mobileTopUpServerIP), config.mobileTopUpServerPort);
			startActivity(new Intent(this, TopUpLogReportActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_money_transfer)
		{
			MobileMoneyConnector.setConnectionParams(user, password, config.moneyTransferIP.toString(),
					config.moneyTransferPort);
			startActivity(new Intent(this, MoneyTransferActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_recharge)
		{
			startActivity(new Intent(this, RechargeActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_recharge_history)
		{
			startActivity(new Intent(this, RechargeHistoryActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupRouteReceiver);
		// Pairs with bind() in onCreate. The started service is not stopped here.
		serviceBinder.unbind();
		super.onDestroy();
	}
}
