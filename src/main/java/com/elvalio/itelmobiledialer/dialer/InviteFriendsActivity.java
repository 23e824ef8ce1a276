package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Invites friends to the dialer: ticked phone contacts, one typed number (both by SMS through the switch) or an e-mail. */
@SuppressWarnings("deprecation")
public class InviteFriendsActivity extends BaseActivity
{
	/**
	 * Ids for the managed dialogs that the ShowDialogClickListeners open and onCreateDialog
	 * builds.
	 */
	static final int DIALOG_INVITE = 101;
	static final int DIALOG_SMS = 102;
	static final int DIALOG_EMAIL = 103;

	// the ticked contacts' phone rows: the contact list's checkedIds
	Set<Long> selection = new HashSet<Long>();

	private InviteFriendsReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);
		ViewPager pager = (ViewPager) findViewById(R.id.invite_pager);
		pager.setAdapter(new InviteFriendsPagerAdapter(this, getSupportFragmentManager()));
		findViewById(R.id.invite_button).setOnClickListener(new ShowDialogClickListener(this, DIALOG_INVITE));
		findViewById(R.id.invite_sms_button).setOnClickListener(new ShowDialogClickListener(this, DIALOG_SMS));
		findViewById(R.id.invite_email_button).setOnClickListener(new ShowDialogClickListener(this, DIALOG_EMAIL));
		receiver = new InviteFriendsReceiver(this);
		// Registered before the status request, so the answer reaches this screen's receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DialerService.GUI_ACTION));
		Intent status = new Intent(DialerService.COMMAND_ACTION);
		status.putExtra("GET_REGISTRATION_STATUS", "");
		// Sent directly rather than through a helper, with the same "GET_REGISTRATION_STATUS"
		// extra the dial pad uses.
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// All three dialogs share the icon from ImageLoader.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(ImageLoader.getInstance(this).getDrawable());
		if (id == DIALOG_INVITE)
		{
			return builder.setTitle(R.string.menu_invite).setMessage(R.string.invite_confirm)
					.setPositiveButton(R.string.invite_button, new InviteFriendsClickListener(this))
					.setNegativeButton(R.string.invite_close, new InviteFinishClickListener(this))
					.setOnCancelListener(new InviteCancelListener(this)).create();
		}
		// The SMS and e-mail dialogs each get their own fresh input field.
		EditText input = new EditText(this);
		if (id == DIALOG_SMS)
		{
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setHint(R.string.number_hint);
			return builder.setTitle(R.string.invite_by_sms).setView(input)
					.setPositiveButton(R.string.send, new SendSmsClickListener(this, input))
					.setNegativeButton(R.string.cancel, new RemoveDialogClickListener(this))
					.setOnCancelListener(new RemoveDialogCancelListener(this)).create();
		}
		if (id == DIALOG_EMAIL)
		{
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setHint(R.string.email_hint);
			return builder.setTitle(R.string.invite_by_email).setView(input)
					.setPositiveButton(R.string.send, new SendEmailClickListener(this, input))
					.setNegativeButton(R.string.cancel, null).create();
		}
		// An unknown id falls through to the platform, which does not build a dialog of its own.
		return super.onCreateDialog(id);
	}

	/** Sends the invitation SMS through the switch to the number of every ticked contact. */
	static void inviteFriends(InviteFriendsActivity activity, Set<Long> ids)
	{
		ArrayList<String> numbers = new ArrayList<String>();
		// The ids are phone-row ids (Phone._ID), one per number, not contact ids. A row that is no
		// longer there adds no number.
		for (Long id : ids)
		{
			Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
					Phone._ID + " = ?", new String[]{String.valueOf(id)}, null);
			if (cursor.moveToFirst())
			{
				numbers.add(cursor.getString(0));
			}
			cursor.close();
		}
		// Sent even when no number was found, with an empty "to1" array. "sendsms" is the command
		// and "compose" holds the text.
		Intent msg = new Intent(DialerService.COMMAND_ACTION);
		msg.putExtra("sendsms", "");
		msg.putExtra("to1", numbers.toArray(new String[numbers.size()]));
		msg.putExtra("compose", activity.getString(R.string.sms_content));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(msg);
	}

	/** Leaves the invite without sending: the ticks go. */
	static void finishInvite(InviteFriendsActivity activity, Set<Long> ids)
	{
		// Only the ticks are cleared. The list's check boxes show the cleared state the next time
		// their rows are bound.
		ids.clear();
	}

	final void updateBalance(String text)
	{
		// runOnUiThread runs at once when already on the UI thread and posts otherwise.
		runOnUiThread(new SetInfoTextRunnable(this, text));
	}

	final void updateRegistrationImage(boolean registered)
	{
		runOnUiThread(new SetRegistrationStatusRunnable(this,
				registered ? R.drawable.status_registered : R.drawable.status_unregistered));
	}

	/** The phone's contacts, one row per number, with a check box each. */
	public static class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
	{
		/**
		 * bindView reads these columns by position, so the order id, name, number must be kept.
		 */
		static final String[] PROJECTION = {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER};

		private ContactListAdapter adapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ListView list = (ListView) inflater.inflate(R.layout.invite_contacts, container, false);
			adapter = new ContactListAdapter(getActivity());
			((InviteFriendsActivity) getActivity()).selection = adapter.checkedIds;
			list.setAdapter(adapter);
			// Posted, so the loader starts after onCreateView has returned the list.
			list.post(new LoaderStartRunnable(this));
			return list;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// One row per phone number, sorted by contact name.
			return new CursorLoader(getActivity(), Phone.CONTENT_URI, PROJECTION, null, null, Phone.DISPLAY_NAME + " ASC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			adapter.swapCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			adapter.swapCursor(null);
		}
	}

	static final class ContactListAdapter extends CursorAdapter
	{
		/**
		 * Keys are phone-row ids. A contact with two numbers has two independent boxes.
		 */
		final HashSet<Long> checkedIds = new HashSet<Long>();

		ContactListAdapter(Context context)
		{
			// Created without a cursor; the loader supplies one through swapCursor.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View row = LayoutInflater.from(context).inflate(R.layout.invite_contact_row, parent, false);
			ContactViewHolder holder = new ContactViewHolder();
			holder.check = (CheckBox) row.findViewById(R.id.invite_contact_check);
			holder.name = (TextView) row.findViewById(R.id.invite_contact_name);
			holder.number = (TextView) row.findViewById(R.id.invite_contact_number);
			// Set once per new row view, not per bind; recycled rows keep their listener.
			holder.check.setOnCheckedChangeListener(new ContactCheckedChangeListener(this));
			row.setTag(holder);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			// Rows are reused. The id and the tick are set from the current cursor row and the
			// set, never from what the view showed before.
			holder.contactId = cursor.getLong(0);
			holder.name.setText(cursor.getString(1));
			holder.number.setText(cursor.getString(2));
			holder.check.setChecked(checkedIds.contains(Long.valueOf(holder.contactId)));
		}
	}

	static final class ContactViewHolder
	{
		long contactId;
		CheckBox check;
		TextView name;
		TextView number;
	}
}
