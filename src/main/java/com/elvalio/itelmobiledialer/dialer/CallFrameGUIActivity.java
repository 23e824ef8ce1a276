package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** The in-call screen: who, the call's state and timer, and the controls of the call. */
public class CallFrameGUIActivity extends BaseActivity
{
	/**
	 * Static, so the switch states outlive a recreated screen. They are cleared when the call
	 * ends.
	 */
	public static boolean speakerOn;
	static boolean muted;
	static boolean bluetoothOn;

	TextView stateView;
	TextView durationView;
	private TextView numberView;
	private View answerButton;
	private CallStateReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_frame);
		numberView = (TextView) findViewById(R.id.call_number);
		stateView = (TextView) findViewById(R.id.call_state);
		durationView = (TextView) findViewById(R.id.call_duration);
		answerButton = findViewById(R.id.answer_button);
		answerButton.setOnClickListener(new CallControlListener(this, "from_call", "accept"));
		// The value is "" and not null, so the end button is not taken for a DTMF key.
		findViewById(R.id.end_button).setOnClickListener(new CallControlListener(this, "rejectcall", ""));
		findViewById(R.id.mute_button).setOnClickListener(new CallControlListener(this, "from_call", "mute"));
		findViewById(R.id.speaker_button).setOnClickListener(new CallControlListener(this, "from_call", "speaker"));
		findViewById(R.id.bluetooth_button).setOnClickListener(new CallControlListener(this, "from_call", "bluetooth"));
		ViewGroup keypad = (ViewGroup) findViewById(R.id.dtmf_keypad);
		for (int row = 0; row < keypad.getChildCount(); row++)
		{
			// Each keypad row is a ViewGroup of keys, and every key must be a TextView, because
			// its text is the digit sent.
			ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
			for (int i = 0; i < keys.getChildCount(); i++)
			{
				keys.getChildAt(i).setOnClickListener(new CallControlListener(this, "send_dtmf", null));
			}
		}
		receiver = new CallStateReceiver(this);
		// Registered before handleIntent, so state broadcasts caused by its commands are heard.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DialerService.CALL_ACTION));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that later getIntent calls see the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/** The notification's buttons arrive as app.intent.incoming_call / running_call = accept or dismiss. */
	private void handleIntent(Intent intent)
	{
		String number = intent.getStringExtra("number");
		if (number != null)
		{
			numberView.setText(number);
		}
		String incoming = intent.getStringExtra("app.intent.incoming_call");
		String running = intent.getStringExtra("app.intent.running_call");
		// Accept comes only from the incoming-call notification; dismiss may come from either.
		if ("accept".equals(incoming))
		{
			sendCommand("from_call", "accept");
		}
		else if ("dismiss".equals(incoming) || "dismiss".equals(running))
		{
			sendCommand("rejectcall", "");
		}
		if (intent.hasExtra("state"))
		{
			// the call may have been answered, or have ended, before this screen came up
			showState(DialerService.shownCallState);
		}
	}

	final void sendCommand(String key, String value)
	{
		Intent intent = new Intent(DialerService.COMMAND_ACTION);
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Mute, speaker and bluetooth switch on and off; the service hears start_x or stop_x. */
	final void toggle(String control)
	{
		boolean on;
		if (control.equals("mute"))
		{
			// For example, muted false becomes true and sends start_mute; the next tap sends
			// stop_mute.
			on = muted = !muted;
		}
		else if (control.equals("speaker"))
		{
			on = speakerOn = !speakerOn;
		}
		else
		{
			// Any control other than mute or speaker toggles bluetooth.
			on = bluetoothOn = !bluetoothOn;
		}
		sendCommand("from_call", (on ? "start_" : "stop_") + control);
	}

	final void showState(int state)
	{
		answerButton.setVisibility(state == SIPProvider.CALL_INCOMING ? View.VISIBLE : View.GONE);
		// Any state not listed, CALL_ENDED included, shows the call-ended text.
		int text = state == SIPProvider.CALL_CALLING ? R.string.calling
				: state == SIPProvider.CALL_RINGING ? R.string.ringing
				: state == SIPProvider.CALL_INCOMING ? R.string.incoming_call
				: state == SIPProvider.CALL_CONNECTED ? R.string.connected : R.string.call_ended;
		stateView.setText(text);
		if (state == SIPProvider.CALL_ENDED)
		{
			// Cleared so that the next call starts with mute, speaker and bluetooth off.
			speakerOn = muted = bluetoothOn = false;
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
