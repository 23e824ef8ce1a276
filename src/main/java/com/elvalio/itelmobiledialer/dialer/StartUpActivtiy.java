/*
 * Startup screen that shows the splash, requests the dialer's runtime permissions through Dexter,
 * and hands the result to a PermissionsListener. Static helpers that take the activity show a
 * settings or denied dialog, open this app's settings page, or launch RootActivity and close this
 * screen. Returning from the settings page runs the permission check again.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

public class StartUpActivtiy extends BaseActivity{
	private MultiplePermissionsListener permissionListener;
	/**
	 * Request code for the settings screen; onActivityResult matches it to detect that the user
	 * has come back from settings.
	 */
	private final int settingsRequestCode = 1037;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RandomUtils.applyActivitySettings(this);
		setContentView(R.layout.startup_activity);
		// the operator's splash and dialog icon when the config offers them, else the bundled ones
		ImageLoader imageLoader = ImageLoader.getInstance(this);
		ImageLoader.loadSplash(this, (ImageView) findViewById(R.id.splash_image),
				imageLoader.buildImageUrl(getString(R.string.splash_file_name)), SIPProvider.getConfig().enableCustomization);
		imageLoader.loadIcon(this, SIPProvider.getConfig().enableCustomization);
		checkPermissions();
	}

	final void checkPermissions(){
		// A new listener is created on each check, replacing the one from any earlier round.
		permissionListener = new PermissionsListener(StartUpActivtiy.this);
		// All listed permissions are requested in one batch, and Dexter reports the combined
		// outcome to the listener.
		Dexter.withActivity(this).withPermissions(Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.RECEIVE_BOOT_COMPLETED,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.RECORD_AUDIO
				).withListener(permissionListener).check();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. Coming back from settings re-runs the check, so
        // permissions granted there are picked up.
        switch (requestCode) {
            case settingsRequestCode:
                checkPermissions();
                break;
        }

    }

	static void showSettingsDialog(StartUpActivtiy activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.need_permission));
		builder.setMessage(activity.getString(R.string.go_to_settings));
		// The dialog cannot be cancelled, so the user must choose one of its two buttons; the
		// denied dialog below works the same way.
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.go_to_settings_btn), new OpenSettingsClickListener(activity));
		builder.setNegativeButton(activity.getString(R.string.cancel), new PermissionCancelClickListener(activity));
		builder.show();
	}

	static void showDeniedDialog(StartUpActivtiy activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.need_permission));
		builder.setMessage(activity.getString(R.string.app_permission_message_denied));
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.ok_button), new AskPermissionsClickListener(activity));
		builder.setNegativeButton(activity.getString(R.string.cancel), new PermissionCancelClickListener(activity));
		builder.show();
	}

	static void startRootActivity(StartUpActivtiy activity) {
		activity.startActivity(new Intent(activity, RootActivity.class));
		// Disabling the animation on both startActivity and finish makes the switch to
		// RootActivity instant.
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

	static void openAppSettings(StartUpActivtiy activity) {
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		// The package URI targets this app's own details page, and the request code routes the
		// user's return to onActivityResult.
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(intent, activity.settingsRequestCode);
	}
}
