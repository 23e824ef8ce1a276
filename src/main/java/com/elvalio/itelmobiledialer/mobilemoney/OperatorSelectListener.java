package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * Keeps the service list in step with the chosen operator.
 */
final class OperatorSelectListener implements AdapterView.OnItemSelectedListener {
	final InputFragment fragment;

	OperatorSelectListener(InputFragment fragment) {
		this.fragment = fragment;
	}

	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The service list is rebuilt for the operator at this spinner position.
		fragment.showServices(position);
	}

	/**
	 * With nothing selected, the service list stays as it is.
	 */
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
