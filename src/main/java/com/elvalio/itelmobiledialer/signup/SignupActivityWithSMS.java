/*
 * Screen that signs a device up by SMS. On create it loads the SIM numbers, lets the user pick one
 * when there are several, and registers one receiver for local signup broadcasts and incoming SMS.
 * onSignUp runs its checks, texts the device id to the first configured signup number, and 15
 * seconds later runs SignupRequestRunnable. That runnable saves the chosen number and starts
 * SignupTimer, which repeats signup requests until smsAcknowledged is set. OnActivateRunnable,
 * when run, starts PinVerificationTimer. The timer field, progress dialog, buttons and flags are
 * shared with those timers.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {
	
	/**
	 * Read by PinVerificationTimer. While it is true, the timer shows no failure toast and leaves
	 * the buttons alone.
	 */
	boolean signupDone = false;
	/**
	 * Set by OnActivateRunnable. PinVerificationTimer keeps polling only while it stays true, so
	 * clearing it elsewhere ends the polling at the next tick.
	 */
	boolean activated;
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate. onDestroy removes all its pending posts, including the delayed signup
	 * request.
	 */
	Handler handler = null;
	/**
	 * The same receiver instance is registered both locally and with the system, so onDestroy must
	 * unregister it in both places.
	 */
	private BroadcastReceiver receiver = new SmsSignupReceiver(this);
	/**
	 * After loadPhoneNumbers finds the SIM country, this holds the SIM numbers with a leading plus
	 * and the country dial code removed.
	 */
	ArrayList<String> phoneNumbers;

	Button signupButton, resendButton;
	
	/**
	 * Holds whichever countdown was started last, either SignupTimer or PinVerificationTimer.
	 * PinVerificationTimer cancels through this field and onDestroy cancels it as well.
	 */
	CountDownTimer timer;
	private SharedPreferences preferences;
	private String simCountryIso;
	/**
	 * The number chosen in the picker. It stays empty when no pick arrives, for example on a
	 * single-line phone, and the saved username is then the empty string.
	 */
	private String phoneNumber = "";
	
	/**
	 * While it is true, SignupTimer sends no further signup requests. onResend clears it so that a
	 * new attempt requests again.
	 */
	volatile boolean smsAcknowledged = false;

	// Marks the signup SMS as acknowledged by the server.
	static boolean markSmsAcknowledged(SignupActivityWithSMS activity) {
		activity.smsAcknowledged = true;
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RandomUtils.applyActivitySettings(this);
		setContentView(R.layout.layout_activity_signup_with_sms);
		ImageView iv = findViewById(R.id.background_image_view);
		ImageLoader imageLoader = ImageLoader.getInstance(this);
		imageLoader.loadBackground(this, iv, getString(R.string.background_file_name));
		handler = new Handler();
		signupButton = findViewById(R.id.signup);
		resendButton = findViewById(R.id.resend);
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		// Incoming SMS come as a system broadcast, which LocalBroadcastManager never delivers,
		// hence this second registration on the activity itself.
		registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		
		// Starts empty, so the size check below sees zero when loadPhoneNumbers returns early for
		// an unknown country.
		phoneNumbers = new ArrayList<>();
		loadPhoneNumbers();
		// The null check covers the telephony helper returning null. With one number or none, no
		// picker is shown and phoneNumber stays empty.
		if( phoneNumbers != null && phoneNumbers.size() > 1 ) {
			// a phone with several lines: the user picks the one to sign up
			startActivityForResult(new Intent(this, ConfirmDialogue.class)
					.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers")
					.putExtra("Title", getString(R.string.pick_number))
					.putExtra("Numbers", phoneNumbers.toArray(new String[0])), 1);
		}

		// Screen height in pixels, taken from getSize on API 13 and later or from getHeight
		// otherwise. Below 480 pixels the info bar is removed from the layout.
		Display display = getWindowManager().getDefaultDisplay();
		//noinspection deprecation
		int height = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ?
				getSize(display).y :
				display.getHeight();
				
		if( height < 480 ) {
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}	
		
		resetSignupButtons();
	}

	private Point getSize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Reads the SIM country and looks up its dial code, then strips a leading '+' and that code
	 * from each SIM number in place. Example: with dial code "44", "+44123456" becomes "44123456"
	 * and then "123456". An unknown country (index -1) returns before the list is touched.
	 * simCountryIso is kept for onActivityResult.
	 */
	private void loadPhoneNumbers() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		simCountryIso = tMgr.getSimCountryIso();
		int phoneIndex = CountryCodes.findIndex(simCountryIso);
		
		if( phoneIndex == -1 ) return;
		
		String cc = CountryCodes.dialCodes[phoneIndex];
		
		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
		
		phoneNumbers = telephonyInfo.getSimNumbers();
		
		if( phoneNumbers != null ) {
			for( int i = 0; i < phoneNumbers.size(); i++ ) {
				String num = phoneNumbers.get(i);
				if( num.startsWith("+") )
					num = num.substring(1);
				
				if( num.startsWith(cc))
					num = num.substring(cc.length());
				
				phoneNumbers.set(i, num);			
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the 15 second delayed SignupRequestRunnable and any other posts on this handler,
		// so they never run after destruction. The timer and the progress dialog are closed for
		// the same reason.
		handler.removeCallbacksAndMessages(null);
		if( timer != null ) {
			timer.cancel();
		}
		dismissProgress();
		// Undoes both registrations made in onCreate, the local one and the system one.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void resetSignupButtons() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Signup button handler, also re-entered with a null view after the SMS permission is granted.
	 * Each check returns early when it fails. The checks run in order: SIM ready, dialer ready,
	 * and then, only when SMS signup is enabled, terms accepted and SEND_SMS granted.
	 */
	public void onSignUp(View view) {
		resetSignupButtons();
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts as present, so a locked SIM leads to the same exit dialog as
		// an absent one.
		boolean isSimInserted = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		 
		if( !isSimInserted ) {
			
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.dialog_signup);

			TextView okButton = dialog.findViewById(R.id.dialog_positive_textview);
			okButton.setEnabled(true);
			dialog.findViewById(R.id.terms).setVisibility(View.GONE);
			dialog.findViewById(R.id.terms_checkbox).setVisibility(View.GONE);
			TextView message = dialog.findViewById(R.id.dialog_confirm_textview);
			message.setText(R.string.signup_message_sim_card_not_present);
			
			okButton.setOnClickListener(new DismissAndExitClickListener(this, dialog));
			
			// Cancelling this dialog, by back or an outside touch, goes to SimAbsentCancelListener
			// rather than to the OK button's handler.
			dialog.setOnCancelListener(new SimAbsentCancelListener(this));
			
		    dialog.show();
		    return;
		}
		
		// Any configured signup number switches SMS signup on. With none, the flag keeps its
		// earlier value, and if that value is false the method does nothing after the readiness
		// check.
		if( SIPProvider.getConfig().signupNumbers.size() > 0 ) {
			SIPProvider.smsSignupEnabled = true;
		}
		
		if( !DialerStatus.isReady() ) {
			Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
			return;
		}
		
		if( SIPProvider.smsSignupEnabled ) {
			CheckBox checkBox = findViewById(R.id.terms_checkbox);
			if( !checkBox.isChecked() ) {
				Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Request code 3 links the answer to onRequestPermissionsResult, which retries
			// onSignUp. RECEIVE_SMS is requested together with SEND_SMS, but only SEND_SMS is
			// checked here.
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
				androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.SEND_SMS,
						android.Manifest.permission.RECEIVE_SMS}, 3);
				return;
			}
			// The SMS body is "IMEI:" followed by the device id. An empty signup list makes get(0)
			// throw, and the catch below turns that into the retry toast.
			String sms = "IMEI:" + RandomUtils.getDeviceId(this);
			
			try {
				  SmsManager.getDefault().sendTextMessage(SIPProvider.getConfig().signupNumbers.get(0), null, sms, null, null);
				  Log.w("SignupBySMS", "Sending SMS to: " + SIPProvider.getConfig().signupNumbers.get(0) + " Text: " + sms);
				  showProgress("SMS Sent. Waiting for response from server.");
				  
				  // The signup request starts after 15 seconds whether or not a reply has arrived.
				  // onDestroy drops it if the screen closes first.
				  handler.postDelayed(new SignupRequestRunnable(), 15000);
			} catch( Exception e ) {
				Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
				
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0], which is the SEND_SMS answer, decides the retry. A denial leaves
		// the screen waiting for another tap.
		if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onSignUp(null);
		}
	}

	public void onResend(View view) {
		// Clearing the flag lets the next SignupTimer send signup requests again. The buttons
		// return to their starting state so that signup can be tapped again.
		smsAcknowledged = false;
		resetSignupButtons();
	}

	public void onVoice(View view) {
		// Dropping the cached dialog makes onCreateDialog rebuild it with the current phoneNumber.
		removeDialog(1);
		showDialog(1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds managed dialog 1, the voice-call prompt, dialog 3, the exit confirmation, and
		// dialog 4, the SMS password prompt. Any other id returns null. Dialogs 1 and 4 format
		// phoneNumber into their message when they are built.
		android.app.AlertDialog.Builder builder = null;
		switch( id ) {
		case 1:
			builder = new AlertDialog
					.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDrawable())
					.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button, new VoiceCallConfirmListener(this))
					.setNegativeButton(R.string.cancel, new EmptyClickListener(this));
			break;
					
		case 3:
			builder = new AlertDialog
					.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDrawable())
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new ExitConfirmListener(this))
					.setNegativeButton(R.string.no_button, null);
			break;
		case 4:
			builder = new AlertDialog
					.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDrawable())
					.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
					.setPositiveButton(R.string.ok_button, new SmsDialogConfirmListener(this))
					.setNegativeButton(R.string.cancel, new SmsDialogCancelListener(this));
			break;
		}

		if( null != builder ) {
			return builder.create();
		} else {
			return null;
		}
	}
	
	/**
	 * Nulling the field after dismiss means later calls, such as those from timers and onDestroy,
	 * do nothing.
	 */
	final void dismissProgress() {
		if( progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Both branches end with exactly one indeterminate progress dialog. Any existing one is
	 * dismissed first, so each new message replaces the old one.
	 */
	private void showProgress(String message) {
		if( progressDialog == null ) {
			progressDialog = ProgressDialog.show(this, "", message, true);
		} else {
			dismissProgress();
			progressDialog = ProgressDialog.show(this, "", message, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap key = KeyCharacterMap.load(event.getDeviceId());
		key.getNumber(keyCode);
		
		// Back opens exit dialog 3. Every key returns false, and the superclass method is not
		// called.
		if( keyCode == KeyEvent.KEYCODE_BACK ) showDialog(3);
	
		return false;
	}

	/**
	 * Asks the dialer service, over the local dialer GUI action, to restart the SIP provider. The
	 * method is synchronized on this activity, so concurrent callers broadcast one at a time.
	 */
	final synchronized void sendRestartIntent() {
		Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		infoIntent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(infoIntent);
	}
	
	@Override
	public void onActivityResult( int reqCode, int resultCode, Intent intent ) {
		// A picker result only stores the picked number. Any other non-null result loads the SIM
		// country's flag drawable and sets its bounds to 60 by 40.
		if( intent == null ) return;
		
		if( intent.hasExtra("Return Action") && intent.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers") ) {
			String number = intent.getStringExtra("NumberPicked");
			phoneNumber = number;
			
			return;
		}
		
		int phoneIndex = CountryCodes.findIndex(simCountryIso);
		Drawable drawable = this.getResources().getDrawable(CountryCodes.flagIds[phoneIndex]);
		drawable.setBounds(0, 0, 60, 40);
	}

	// Sends a request of the given type to the dialer service.
	static void sendToService(SignupActivityWithSMS activity, String key, String value) {
		Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		infoIntent.putExtra(key, value);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(infoIntent);
	}

	// Tells the splash screen to exit and closes this screen.
	static void exitApp(SignupActivityWithSMS activity) {
		Intent exitIntent = new Intent("splash_intent");
		exitIntent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(exitIntent);
		activity.finish();
	}

	// Hides the signup button and shows the resend button.
	static void showResendButton(SignupActivityWithSMS activity) {
		activity.signupButton.setVisibility(View.INVISIBLE);
		activity.resendButton.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Saves the picked number, with non-digits removed, as both username and phone. For example,
	 * "+1 (555) 010-2000" is saved as "15550102000". It then shows progress and starts a
	 * SignupTimer, storing it in timer so it can later be cancelled.
	 */
	final class SignupRequestRunnable implements Runnable
	{
		/**
		 * Gives SignupTimer access to the outer activity's flags, buttons and progress dialog.
		 */
		final SignupActivityWithSMS activity = SignupActivityWithSMS.this;

		@Override
		public final void run() {
			Log.d("Signup", "Sending signup request to server.. with number: " + phoneNumber);
			
			preferences.edit().putString("username", phoneNumber.replaceAll("\\D", "")).putString("phone", phoneNumber.replaceAll("\\D", "")).commit();
			
			showProgress("Sending Signup request");
			timer = new SignupTimer(this);
		    timer.start();				
		}
	}
	
	/**
	 * activated is set before the timer starts, because the timer's ticks cancel the timer as soon
	 * as they see false. One pinverification request is sent directly here, and the ticks repeat
	 * it every 2 seconds.
	 */
	final class OnActivateRunnable implements Runnable
	{
		final SignupActivityWithSMS activity = SignupActivityWithSMS.this;

		@Override
		public final void run() {
			activated = true;
			Log.d("Signup", "OnActivateRunnable");
			
			showProgress(getString(R.string.singup_in_progress));
			
			timer = new PinVerificationTimer(this);
			timer.start();

			Intent infoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			infoIntent.putExtra("requesttype", "pinverification");
			LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(infoIntent);
		}
	}
}
