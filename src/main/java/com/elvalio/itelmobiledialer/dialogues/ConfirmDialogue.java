package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A confirm or pick dialog: extras "Action" (what it answers, returned as "Return Action"), "Title",
 * "Message", and for the PickFromMultipleContacts… actions "Numbers" (one is picked: "NumberPicked").
 */
public class ConfirmDialogue extends Activity {
    Map<String, String> dialogParams = new HashMap<>();
    Intent resultIntent = new Intent();
    EditText operatorCodeInput;
    boolean shouldClose = true;
    List<Boolean> checkedStates = new ArrayList<>();
    List<String> contactNumbers = new ArrayList<>();
    String pickedNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialogue);
        for (String key : new String[]{"Action", "Title", "Message"}) {
            String value = getIntent().getStringExtra(key);
            // A missing extra becomes "", so the title, the message and the Action check below
            // never get null.
            dialogParams.put(key, value == null ? "" : value);
        }
        setTitle(dialogParams.get("Title"));
        ((TextView) findViewById(R.id.confirm_message)).setText(dialogParams.get("Message"));
        operatorCodeInput = findViewById(R.id.operator_code_input);
        // The operator code field shows only for the OperatorCodeAlert action.
        operatorCodeInput.setVisibility(dialogParams.get("Action").equals("OperatorCodeAlert") ? View.VISIBLE : View.GONE);
        String[] numbers = getIntent().getStringArrayExtra("Numbers");
        // Without "Numbers" the list stays empty.
        if (numbers != null) {
            for (String number : numbers) {
                // Every number starts unchecked. contactNumbers and checkedStates stay the same
                // length, index for index.
                contactNumbers.add(number);
                checkedStates.add(false);
            }
        }
        ((ListView) findViewById(R.id.confirm_numbers)).setAdapter(new ContactAdapter(this));
        findViewById(R.id.confirm_ok).setOnClickListener(new ConfirmClickListener(this));
        findViewById(R.id.confirm_cancel).setOnClickListener(new ConfirmCancelListener(this));
    }

    /**
     * One row per number, each with a checkbox. The checks live in checkedStates rather than in
     * the views, because rows are reused.
     */
    final class ContactAdapter extends BaseAdapter {
        final ConfirmDialogue dialogue;
        private final LayoutInflater inflater;

        ContactAdapter(ConfirmDialogue dialogue) {
            this.dialogue = dialogue;
            this.inflater = (LayoutInflater) dialogue.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return contactNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return contactNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. Its tag holder is replaced on every bind.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.confirm_number_row, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.number = contactNumbers.get(position);
            row.setTag(holder);
            ((TextView) row.findViewById(R.id.confirm_number)).setText(holder.number);
            CheckBox check = row.findViewById(R.id.confirm_check);
            // The old listener is removed before setChecked, so restoring a recycled row's state
            // cannot fire the listener of the row's previous position and overwrite that entry.
            check.setOnCheckedChangeListener(null);
            check.setChecked(checkedStates.get(position));
            check.setOnCheckedChangeListener(new ContactCheckListener(this, position));
            return row;
        }
    }

    static final class ContactViewHolder {
        String number;
    }
}
