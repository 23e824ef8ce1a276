package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;

/** Signup with a typed number: the switch sends a password to it, which verifies the number. */
public class SignupActivity extends BaseActivity {
	static final int PICK_COUNTRY = 77;

	EditText inputField;
	SharedPreferences preferences;
	boolean activated;
	boolean signupDone;
	volatile boolean smsAcknowledged;
	CountDownTimer timer;

	private Button signupButton;
	private Button resendButton;
	private Button countryButton;
	private EditText numberField;
	private ProgressDialog progressDialog;
	private SignupBroadcastReceiver receiver;
	private OtpSmsReceiver otpReceiver;
	private String phoneNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RandomUtils.applyActivitySettings(this);
		setContentView(R.layout.layout_activity_signup);
		ImageLoader.getInstance(this).loadBackground(this, findViewById(R.id.background_image_view),
				getString(R.string.background_file_name));
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		signupButton = findViewById(R.id.signup);
		resendButton = findViewById(R.id.resend);
		countryButton = findViewById(R.id.country_button);
		numberField = findViewById(R.id.phone_number);
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// findIndex gives -1 for an unknown SIM country, which leaves only "+" until the user
		// picks one.
		int country = CountryCodes.findIndex(telephony.getSimCountryIso());
		countryButton.setText("+" + (country == -1 ? "" : CountryCodes.dialCodes[country]));
		receiver = new SignupBroadcastReceiver(this);
		// The same receiver is registered twice, once locally and once for system SMS, so
		// onDestroy must unregister it from both.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		otpReceiver = new OtpSmsReceiver(new OtpResultHandler(this));
		// Only senders holding SEND_PERMISSION can reach otpReceiver.
		registerReceiver(otpReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null);
		resendButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled so it cannot fire on a destroyed activity.
		if (timer != null) {
			timer.cancel();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		unregisterReceiver(otpReceiver);
		dismissProgress();
		super.onDestroy();
	}

	public void onPickCountry(View view) {
		startActivityForResult(new Intent(this, CountrySelectionActivity.class), PICK_COUNTRY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the user backs out of the picker.
		if (requestCode == PICK_COUNTRY && resultCode == RESULT_OK && data != null) {
			countryButton.setText("+" + data.getStringExtra("country_code"));
		}
	}

	/** The number with its country code, digits only. */
	private String typedNumber() {
		// Only one leading trunk zero is dropped. "+44" with "07911 123456" gives "447911123456".
		String national = numberField.getText().toString().replaceAll("\\D", "");
		if (national.startsWith("0")) {
			national = national.substring(1);
		}
		return countryButton.getText().toString().replaceAll("\\D", "") + national;
	}

	public void onSignUp(View view) {
		// At least 5 digits are needed in the national part; the country code does not count.
		if (numberField.getText().toString().replaceAll("\\D", "").length() < 5) {
			Toast.makeText(this, R.string.enter_valid_number, Toast.LENGTH_LONG).show();
			return;
		}
		phoneNumber = typedNumber();
		// The cached dialog is removed first so onCreateDialog runs again and the message shows
		// the current phoneNumber. The same applies to dialogs 1, 4 and 5.
		removeDialog(2);
		showDialog(2);
	}

	public void onResend(View view) {
		// Cleared so that only an acknowledgement after the resend counts.
		smsAcknowledged = false;
		removeDialog(5);
		showDialog(5);
	}

	public void onVoice(View view) {
		useTypedNumber();
		removeDialog(1);
		showDialog(1);
	}

	public void onEnterPassword(View view) {
		useTypedNumber();
		removeDialog(4);
		showDialog(4);
	}

	/** The password that comes by a call, or that the user already has, is for the typed number. */
	private void useTypedNumber() {
		// With an empty field the earlier phoneNumber and stored username are kept.
		if (numberField.getText().toString().replaceAll("\\D", "").length() > 0) {
			phoneNumber = typedNumber();
			preferences.edit().putString("username", phoneNumber).putString("phone", phoneNumber).commit();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids: 1 password by call, 2 password by SMS, 3 exit, 4 enter password, 5 no password.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(ImageLoader.getInstance(this).getDrawable());
		switch (id) {
		case 1:
			builder.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber,
							getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button, new VoiceCallClickListener(this))
					.setNegativeButton(R.string.cancel, new DismissDialogClickListener(this));
			break;
		case 2:
			builder.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms),
							getString(R.string.app_name), phoneNumber))
					.setPositiveButton(R.string.ok_button, new PostSignupRequestListener(this))
					.setNegativeButton(R.string.cancel, new DismissDialogClickListener(this));
			break;
		case 3:
			builder.setTitle(R.string.exit_title).setMessage(R.string.exit_confirmation)
					.setPositiveButton(R.string.yes_button, new ExitClickListener(this))
					.setNegativeButton(R.string.no_button, new DismissDialogClickListener(this));
			break;
		case 4:
			// Each build of dialog 4 makes a new field, and the listeners read whichever one
			// inputField holds at click time.
			inputField = new EditText(this);
			builder.setTitle(R.string.enter_password).setView(inputField)
					.setPositiveButton(R.string.ok_button, new PasswordConfirmListener(this))
					.setNeutralButton(R.string.clear, new ClearInputListener(this))
					.setNegativeButton(R.string.cancel, new ClearAndDismissListener(this));
			// The keyboard is requested 200 ms later, once the dialog is showing.
			new Handler().postDelayed(new ShowKeyboardRunnable(this), 200);
			break;
		case 5:
			// Dialog 5 can appear before dialog 4 was ever built, and its cancel button clears
			// inputField.
			if (inputField == null) {
				inputField = new EditText(this);
			}
			builder.setTitle(R.string.no_password).setMessage(R.string.no_password_message)
					.setPositiveButton(R.string.enter_password, new ShowPasswordDialogListener(this))
					.setNeutralButton(R.string.restart, new ScheduleRestartListener(this))
					.setNegativeButton(R.string.cancel, new ClearAndDismissNoPasswordListener(this));
			break;
		default:
			return null;
		}
		return builder.create();
	}

	/** The typed password is the one the switch checks. */
	final void verifyPassword(String password) {
		// commit writes synchronously, so TEMP_PIN is stored before the posted OnActivateRunnable
		// sends the verification request.
		preferences.edit().putString("TEMP_PIN", password).commit();
		new Handler().post(new OnActivateRunnable());
	}

	/** The switch accepted the password and sent the account: the service registers with it. */
	final void completeSignup() {
		activated = false;
		if (timer != null) {
			timer.cancel();
		}
		dismissProgress();
		// The password is kept only until the switch accepts it.
		preferences.edit().remove("TEMP_PIN").commit();
		sendToService(this, "start_registration", "");
	}

	private void showProgress(String message) {
		// At most one progress dialog is shown at a time.
		dismissProgress();
		progressDialog = ProgressDialog.show(this, "", message, true);
	}

	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for exit confirmation instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Marks the signup request as acknowledged by the server.
	static boolean markSmsAcknowledged(SignupActivity activity) {
		activity.smsAcknowledged = true;
		return true;
	}

	// Sends a request of the given type to the dialer service.
	static void sendToService(SignupActivity activity, String key, String value) {
		Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		infoIntent.putExtra(key, value);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(infoIntent);
	}

	// Restarts the signalling engine.
	static void restartSipProvider(SignupActivity activity) {
		sendToService(activity, "restart_sip_provider", "");
	}

	// Tells the app to exit and closes this screen.
	static void exitApp(SignupActivity activity) {
		Intent exitIntent = new Intent("splash_intent");
		exitIntent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(exitIntent);
		activity.finish();
	}

	// Hides the signup button and shows the resend button.
	static void showResendButton(SignupActivity activity) {
		activity.signupButton.setVisibility(View.INVISIBLE);
		activity.resendButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the number, shows progress, and starts SMS Retriever and the signup request timer.
	 */
	final class SignupRequestRunnable implements Runnable {
		final SignupActivity activity = SignupActivity.this;

		@Override
		public final void run() {
			preferences.edit().putString("username", phoneNumber).putString("phone", phoneNumber).commit();
			showProgress(getString(R.string.sending_signup_request));
			// the password SMS may also come through Play's SMS Retriever
			SmsRetriever.getClient(SignupActivity.this).startSmsRetriever()
					.addOnSuccessListener(new SmsReceiverStartListener(SignupActivity.this))
					.addOnFailureListener(new SmsReceiverFailureListener(SignupActivity.this));
			timer = new SignupRequestTimer(this);
			timer.start();
		}
	}

	/**
	 * Marks verification as pending until completeSignup clears activated, and swaps in the
	 * invalid-password timer.
	 */
	final class OnActivateRunnable implements Runnable {
		final SignupActivity activity = SignupActivity.this;

		@Override
		public final void run() {
			activated = true;
			showProgress(getString(R.string.singup_in_progress));
			// Any running timer, such as the signup request one, is stopped so only one timer
			// runs.
			if (timer != null) {
				timer.cancel();
			}
			timer = new InvalidPasswordTimer(this);
			timer.start();
			sendToService(SignupActivity.this, "requesttype", "pinverification");
		}
	}
}
