package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/** Recharge by card or voucher: its number and serial go to the billing server with the account. */
public class RechargeActivity extends BaseActivity {
    EditText cardNumberField;
    EditText serialField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_card);
        cardNumberField = (EditText) findViewById(R.id.recharge_card_number);
        serialField = (EditText) findViewById(R.id.recharge_card_serial);
        findViewById(R.id.recharge_submit).setOnClickListener(new RechargeClickListener(this));
    }

    void recharge() {
        // Missing account entries are sent as empty strings.
        SharedPreferences account = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The path is appended as it is, so billingUrl must not end in '/' or the URL gets "//".
        new RechargeClient(this).startRecharge(SIPProvider.getConfig().billingUrl.toString() + "/api/addFundAPI.jsp",
                account.getString("username", ""), account.getString("password", ""),
                cardNumberField.getText().toString().trim(), serialField.getText().toString().trim());
    }
}
