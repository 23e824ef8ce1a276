package com.elvalio.itelmobiledialer.dialer;

import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** The app's name and version and the operator the config names. */
public class AboutActivity extends BaseActivity
{
	private AboutReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen);
		String version;
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An empty version is shown if the package info can't be read.
			version = "";
		}
		StunInfo config = SIPProvider.getConfig();
		((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		((TextView) findViewById(R.id.about_operator_name)).setText(config.operatorName.toString());
		((TextView) findViewById(R.id.about_operator_website)).setText(TextUtils.join("\n", config.operatorWebsite));
		// Registered in onCreate and removed in onDestroy, so GUI_ACTION is heard for the
		// activity's whole life, even in the background.
		receiver = new AboutReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DialerService.GUI_ACTION));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
