package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** Writes an SMS (extra "sms") or an instant message to a number and sends it through the service. */
public class ComposeActivity extends BaseActivity
{
	EditText numberField;
	EditText messageField;
	boolean sms;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose);
		numberField = (EditText) findViewById(R.id.compose_number);
		messageField = (EditText) findViewById(R.id.compose_text);
		sms = getIntent().getBooleanExtra("sms", false);
		String number = getIntent().getStringExtra("number");
		if (number != null)
		{
			numberField.setText(number);
		}
		setTitle(sms ? R.string.new_sms : R.string.new_message);
		findViewById(R.id.compose_send).setOnClickListener(new SendMessageClickListener(this));
	}

	final void send()
	{
		String number = numberField.getText().toString().trim();
		String text = messageField.getText().toString();
		// Nothing is sent when the number or the text is empty. The number is trimmed first; the
		// text is not.
		if (number.length() == 0 || text.length() == 0)
		{
			return;
		}
		Intent intent = new Intent(DialerService.COMMAND_ACTION);
		if (sms)
		{
			// The value is empty; the key being present is the command.
			intent.putExtra("sendsms", "");
			// An array of one, holding the only recipient.
			intent.putExtra("to1", new String[]{number});
			intent.putExtra("compose", text);
		}
		else
		{
			// Non-digits are stripped for instant messages, e.g. "+44 20-7946" becomes "44207946".
			intent.putExtra("outgoingmessage", new String[]{number.replaceAll("\\D", ""), text});
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// Only the text is cleared, so further messages go to the same number.
		messageField.setText("");
	}
}
