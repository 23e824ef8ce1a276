package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** Country, bank or operator, service and the recipient's number. */
public final class InputFragment extends Fragment {
	Spinner countrySpinner, operatorSpinner, serviceSpinner;
	EditText recipientField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.money_input, container, false);
		MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
		countrySpinner = view.findViewById(R.id.money_country);
		operatorSpinner = view.findViewById(R.id.money_operator);
		serviceSpinner = view.findViewById(R.id.money_service);
		recipientField = view.findViewById(R.id.money_recipient);
		// The adapter wraps activity.items itself rather than a copy.
		countrySpinner.setAdapter(new ArrayAdapter<CountryInfo>(activity,
				android.R.layout.simple_spinner_item, activity.items));
		countrySpinner.setOnItemSelectedListener(new CountrySelectListener(activity));
		// Choosing an operator fills the service spinner for it.
		operatorSpinner.setOnItemSelectedListener(new OperatorSelectListener(this));
		view.findViewById(R.id.money_next).setOnClickListener(new NextClickListener(this));
		view.findViewById(R.id.money_report).setOnClickListener(new ReportClickListener(activity));
		return view;
	}

	/** Fills the bank/operator list from the connector's bankList. */
	void showOperators() {
		operatorSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, MoneyTransferActivity.connector.bankList.operators));
	}

	/**
	 * operatorIndex must be a valid index into topupNames, which runs parallel to operators.
	 */
	void showServices(int operatorIndex) {
		serviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				MoneyTransferActivity.connector.bankList.topupNames.get(operatorIndex)));
	}
}
