package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.data.ContactNumber;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AnalyticsTracker;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.util.SubscriptionUtil;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.List;

/** The dial pad: the number, the keys, the call button and what the service says of the account. */
public class ITelMobileDialerGUI extends BaseActivity
{
	/**
	 * The request code that onActivityResult checks to recognise a contact pick.
	 */
	static final int PICK_CONTACT = 4711;

	NumberView numberField;
	TextView rateView;
	TextView durationView;
	TextView operatorWebsiteView;
	/**
	 * Refilled on every contact pick, so it only ever holds the numbers of the last picked
	 * contact.
	 */
	List<String> numbers = new ArrayList<String>();
	String opCode;
	SharedPreferences preferences;
	boolean paused;
	final Handler handler = new Handler(Looper.getMainLooper());
	Runnable websiteTicker;

	private TextView balanceView;
	private TextView infoView;
	private TextView operatorNameView;
	private TextView statusView;
	private ImageView registrationImage;
	private Button callButton;
	private GuiMessageReceiver receiver;
	private final DtmfTonePlayer tonePlayer = new DtmfTonePlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_main);
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		opCode = preferences.getString("op_code", "");
		numberField = (NumberView) findViewById(R.id.number_field);
		rateView = (TextView) findViewById(R.id.rate);
		durationView = (TextView) findViewById(R.id.duration);
		operatorWebsiteView = (TextView) findViewById(R.id.operator_website);
		balanceView = (TextView) findViewById(R.id.balance);
		infoView = (TextView) findViewById(R.id.info);
		operatorNameView = (TextView) findViewById(R.id.operator_name);
		statusView = (TextView) findViewById(R.id.display_status);
		registrationImage = (ImageView) findViewById(R.id.registration_status);
		callButton = (Button) findViewById(R.id.call_button);
		// Attached before any text is set, so every later change of the number goes through the
		// watcher.
		numberField.addTextChangedListener(new NumberTextWatcher(this));
		// The keypad is two levels deep, rows then keys. Every child of a row gets both listeners,
		// so every child must be a key.
		ViewGroup keypad = (ViewGroup) findViewById(R.id.keypad);
		for (int row = 0; row < keypad.getChildCount(); row++)
		{
			ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
			for (int i = 0; i < keys.getChildCount(); i++)
			{
				keys.getChildAt(i).setOnClickListener(new DialPadClickListener(this));
				keys.getChildAt(i).setOnLongClickListener(new DialPadLongClickListener(this));
			}
		}
		callButton.setOnClickListener(new CallButtonListener(this));
		findViewById(R.id.delete_button).setOnClickListener(new DeleteDigitListener(this));
		findViewById(R.id.contact_button).setOnClickListener(new PickContactListener(this));
		websiteTicker = new OperatorWebsiteTicker(this);
		receiver = new GuiMessageReceiver(this);
		// Registered before the status request below, so the service's answer cannot arrive before
		// a receiver is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DialerService.GUI_ACTION));
		updateOperatorName(SIPProvider.getConfig().operatorName.toString());
		enableCallButton(SIPProvider.registered);
		// Asks the service for a fresh registration status. The call button above starts from
		// SIPProvider's current flag.
		sendCommand("GET_REGISTRATION_STATUS", "");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		// The ticker only runs between onResume and onPause; onPause takes it off the handler
		// again.
		handler.post(websiteTicker);
	}

	@Override
	protected void onPause()
	{
		paused = true;
		// Removes any pending ticker run, so nothing is posted for the website view while the
		// screen is in the background.
		handler.removeCallbacks(websiteTicker);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Each command is one broadcast with one extra: the key names the command and the value is its
	 * argument, empty if none.
	 */
	void sendCommand(String key, String value)
	{
		Intent intent = new Intent(DialerService.COMMAND_ACTION);
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// Called from the key listeners

	static void onDialPadInput(ITelMobileDialerGUI gui)
	{
		// Keeps the cursor after the last character, so the next key press appends.
		gui.numberField.setSelection(gui.numberField.getText().length());
	}

	static void playTone(ITelMobileDialerGUI gui, int tone)
	{
		gui.tonePlayer.playTone(tone);
	}

	static void queryRate(ITelMobileDialerGUI gui, String number)
	{
		gui.sendCommand("get_rate_duration", number);
	}

	/**
	 * Appends at the end of the text, wherever the cursor is; the key listener moves the cursor
	 * afterwards.
	 */
	final void appendText(String s)
	{
		numberField.append(s);
	}

	final void deleteLastDigit()
	{
		String number = getNumber();
		if (number.length() > 0)
		{
			setNumber(number.substring(0, number.length() - 1));
		}
	}

	final String getNumber()
	{
		return numberField.getText().toString();
	}

	public final void setNumber(String number)
	{
		numberField.setText(number);
		// The cursor goes to the end; for "" that is position 0.
		numberField.setSelection(number.length());
	}

	// What the service tells the dial pad

	final void resetText()
	{
		setNumber("");
		rateView.setText("");
		durationView.setText("");
	}

	final void updateBalance(String text)
	{
		balanceView.setText(text);
	}

	final void updateNumber(String number)
	{
		setNumber(number);
	}

	final void updateInfo(String text)
	{
		infoView.setText(text);
	}

	final void updateOperatorName(String name)
	{
		operatorNameView.setText(name);
	}

	final void updateOperatorWebsite()
	{
		// Removing first leaves at most one ticker run pending when this is called repeatedly.
		handler.removeCallbacks(websiteTicker);
		handler.post(websiteTicker);
	}

	final void updateDisplayStatus(String status)
	{
		statusView.setText(status);
	}

	final void updateRegistrationImage(boolean registered)
	{
		registrationImage.setImageResource(registered ? R.drawable.status_registered : R.drawable.status_unregistered);
	}

	final void enableCallButton(boolean enabled)
	{
		callButton.setEnabled(enabled);
	}

	/** "Rate|Duration" from the switch; an answer for a number no longer typed is dropped. */
	final void showRateDuration(String text, String number)
	{
		// The rate request carries the number it was asked for, so a late answer for an older
		// number is ignored.
		if (!getNumber().equals(number))
		{
			return;
		}
		// "0.05|12 min" gives rate "0.05" and duration "12 min". Text without a bar is all rate,
		// and the duration is cleared.
		int bar = text.indexOf('|');
		rateView.setText(bar < 0 ? text : text.substring(0, bar));
		durationView.setText(bar < 0 ? "" : text.substring(bar + 1));
	}

	final void startCall(String number)
	{
		// An empty number sends no command.
		if (number.length() > 0)
		{
			sendCommand("startcall", number);
		}
	}

	final void onDialogClosed()
	{
		numberField.requestFocus();
	}

	/** A new operator code changes the config the service asks for. */
	final void applyOpCode()
	{
		// Saving opCode is the dialog listener's job; here it is only reported and the SIP
		// provider is restarted.
		AnalyticsTracker.getInstance(this).setOpcode(opCode);
		sendCommand("restart_sip_provider", "");
	}

	final void showOpCodeDialog()
	{
		EditText input = new EditText(this);
		input.setText(opCode);
		new AlertDialog.Builder(this).setTitle(R.string.operator_code).setView(input)
				.setPositiveButton(R.string.ok_button, new OpCodeDialogClickListener(this, input))
				.setNegativeButton(R.string.cancel, new GuiDialogDismissClickListener(this))
				.setOnCancelListener(new GuiDialogCancelListener(this)).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled pick, another request code or a result without a contact URI changes nothing.
		if (requestCode != PICK_CONTACT || resultCode != RESULT_OK || data == null || data.getData() == null)
		{
			return;
		}
		Cursor cursor = getContentResolver().query(data.getData(), new String[]{ContactsContract.Contacts._ID},
				null, null, null);
		if (cursor == null)
		{
			return;
		}
		// Only the first row is read. An empty cursor leaves id null and the number list empty.
		String id = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		numbers.clear();
		if (id != null)
		{
			for (ContactNumber number : SubscriptionUtil.getPhoneNumbers(this, id))
			{
				numbers.add(number.number);
			}
		}
		// No number changes nothing, and several numbers open a chooser. A single number is used
		// straight away without its non-digits: "+1 (555) 010-2" becomes "15550102".
		if (numbers.size() == 1)
		{
			updateNumber(numbers.get(0).replaceAll("\\D", ""));
		}
		else if (numbers.size() > 1)
		{
			new AlertDialog.Builder(this).setTitle(R.string.choose_number)
					.setItems(numbers.toArray(new String[numbers.size()]), new NumberSelectClickListener(this))
					.setOnCancelListener(new GuiDialogCancelListener(this)).show();
		}
	}

	final void pickContact()
	{
		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
	}
}
