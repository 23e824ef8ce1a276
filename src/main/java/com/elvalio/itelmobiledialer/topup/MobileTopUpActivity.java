package com.elvalio.itelmobiledialer.topup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Top-up entry: country, then operator, then service, number and amount; the server's replies
 * arrive as broadcasts.
 */
public final class MobileTopUpActivity extends BaseActivity {
	// 1 while the operators of the chosen country are shown and the country is locked
	int stage = 0;
	Spinner countrySpinner;
	Spinner operatorSpinner;
	Spinner serviceSpinner;
	EditText mobileNumberField;
	EditText amountField;
	int operatorIndex = 0;
	TopUpEngine topUpEngine;
	Handler handler;
	// the picked contact's name, then its numbers
	List contactNumbers = new ArrayList();
	private TopUpReplyReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_mobile);
		handler = new Handler();
		topUpEngine = TopUpEngine.getInstance(this);
		countrySpinner = (Spinner) findViewById(R.id.topup_country_spinner);
		operatorSpinner = (Spinner) findViewById(R.id.topup_operator_spinner);
		serviceSpinner = (Spinner) findViewById(R.id.topup_service_spinner);
		mobileNumberField = (EditText) findViewById(R.id.topup_mobile_number);
		amountField = (EditText) findViewById(R.id.topup_amount);
		countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
		operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this));
		findViewById(R.id.topup_contact_button).setOnClickListener(new ContactPickClickListener(this));
		findViewById(R.id.topup_submit_button).setOnClickListener(new SubmitClickListener(this));
		findViewById(R.id.topup_back_button).setOnClickListener(new BackClickListener(this));

		// Registered before the connect task starts, so no reply from it can arrive unheard.
		receiver = new TopUpReplyReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
		filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		(new ConnectTask(this)).execute(new String[] { "" });
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	boolean validateInput() {
		// Only digits count, so a number made only of spaces, dashes or a plus sign is refused.
		if (mobileNumberField.getText().toString().replaceAll("\\D", "").length() == 0) {
			mobileNumberField.setError(getString(R.string.topup_enter_number));
			return false;
		}
		// The amount only has to be non-blank here; its value is not checked.
		if (amountField.getText().toString().trim().length() == 0) {
			amountField.setError(getString(R.string.topup_enter_amount));
			return false;
		}
		return true;
	}

	// the server sent the countries
	static void showCountries(MobileTopUpActivity activity) {
		activity.countrySpinner.setAdapter(activity.namesAdapter(activity.topUpEngine.countryList.countries));
	}

	// the server sent the operators of the chosen country: shown by name, the country locked
	static void showOperators(MobileTopUpActivity activity) {
		// Sorted on a copy; the engine's list keeps the server order, which services and the
		// confirm screen index by.
		ArrayList<CodedEntry> operators = new ArrayList<CodedEntry>(activity.topUpEngine.operatorList.operators);
		Collections.sort(operators, new OperatorComparator(activity));
		activity.operatorSpinner.setAdapter(activity.namesAdapter(operators));
		// Locked so the operators shown always belong to the country they were asked for.
		activity.countrySpinner.setEnabled(false);
		activity.stage = 1;
	}

	// an operator was chosen: its services, in the server's order
	static void showServices(MobileTopUpActivity activity, String operatorName) {
		OperatorList operatorList = activity.topUpEngine.operatorList;
		// Matched by name, since the spinner is sorted and its positions differ from the list's;
		// the first equal name wins, and no match keeps the old services.
		for (int i = 0; i < operatorList.operators.size(); i++) {
			if (operatorList.operators.get(i).getName().equals(operatorName)) {
				activity.serviceSpinner.setAdapter(activity.namesAdapter(operatorList.services.get(i)));
				return;
			}
		}
	}

	private ArrayAdapter<String> namesAdapter(List<CodedEntry> entries) {
		ArrayList<String> names = new ArrayList<String>();
		for (CodedEntry entry : entries) {
			names.add(entry.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// Request 12321 returns a contact URI; without data there is nothing to show.
		if (requestCode == 12321 && data != null) {
			showPickedNumbers(data.getData());
		} else if (requestCode == 12322) {
			// topped up: back to the log, which shows the new row
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Fills contactNumbers with the picked contact's name and then all its numbers; with more than
	 * one number the user picks one.
	 */
	private void showPickedNumbers(Uri contactData) {
		String number = ContactPicker.getInstance().getPhoneNumber(this, contactData);
		contactNumbers = new ArrayList();
		Cursor picked = getContentResolver().query(contactData,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
				null, null, null);
		if (picked != null) {
			if (picked.moveToFirst()) {
				contactNumbers.add(picked.getString(1));
				Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { picked.getString(0) }, null);
				if (numbers != null) {
					while (numbers.moveToNext()) {
						contactNumbers.add(numbers.getString(0));
					}
					numbers.close();
				}
			}
			picked.close();
		}
		// Above 2 means the name plus at least two numbers; for example, a name with three numbers
		// gives size 4 and a three-item list.
		if (contactNumbers.size() > 2) {
			// Index 0, the name, is left out of the items and becomes the title.
			CharSequence[] items = new CharSequence[contactNumbers.size() - 1];
			for (int i = 0; i < items.length; i++) {
				items[i] = (CharSequence) contactNumbers.get(i + 1);
			}
			new AlertDialog.Builder(this).setTitle((CharSequence) contactNumbers.get(0))
					.setItems(items, new DialogSelectListener(this)).show();
		} else {
			// Also taken when the queries found nothing; this number comes from the picker, not
			// from contactNumbers.
			mobileNumberField.setText(number);
		}
	}
}
