/*
 * Shows one contact's details: its photo or initials, its name, and a list of its phone numbers,
 * each with a call button and an optional SMS button. The contact comes in through the intent
 * extras name, _id and photoURI. The id is then used to fetch the numbers, to read and flip the
 * starred flag, and to open the system editor. Call and SMS taps are not acted on here; they go
 * out as local broadcasts carrying the number with its non-digits removed. The toolbar star shows
 * the stored starred state and is redrawn after each toggle.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.data.ContactNumber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.itelmobiledialer.util.SubscriptionUtil;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;

public class ShowDetailsActivity extends BaseActivity
{
	private String contactName = null;
	private String photoUri = null;
	/**
	 * Filled from the _id extra, with -1 when the extra is absent. It is concatenated into strings
	 * for the SubscriptionUtil lookups and unboxed for ContentUris.
	 */
	private Long contactId = null;
	private Handler handler;
	private ImageView contactImage;

	private ListView phoneNumberList;
	Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RandomUtils.applyActivitySettings(this);
		this.setContentView(R.layout.phonebook_show_details);
		handler = new Handler(getMainLooper());

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		// getSupportActionBar can return null, so the title and up arrow are set only when a bar
		// exists.
		if (null != actionBar) {
			actionBar.show();
			actionBar.setTitle(getString(R.string.info));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}


		contactName = getIntent().getStringExtra("name");
		// A missing id becomes -1, so the number and favourite lookups then receive the string
		// "-1".
		contactId = getIntent().getLongExtra("_id", -1);
		photoUri = getIntent().getStringExtra("photoURI");

		// The numbers are read only here, so returning through onResume does not refresh the list.
		ArrayList<ContactNumber> numberList = SubscriptionUtil.getPhoneNumbers(this, "" + contactId);

		contactImage = (ImageView) findViewById(R.id.contact_image);

		// A null or empty URI is passed on as null, so loadImageOrInitials never receives an empty
		// string.
		if (TextUtils.isEmpty(photoUri))
		{
			ImageUtil.loadImageOrInitials(this, null, contactImage, contactName);
		}
		else
		{
			ImageUtil.loadImageOrInitials(this, photoUri, contactImage, contactName);
		}

		TextView displayName = ((TextView) this.findViewById(R.id.display_name));
		phoneNumberList = ((ListView) this.findViewById(R.id.phoneno));

		displayName.setText(contactName);
		phoneNumberList.setAdapter(new NumberAdapter(this, numberList));

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppVisibilityTracker.onUserLeave();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppVisibilityTracker.onActivityResumed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.contact_details, menu);
		// The star is set while the menu is built, so it shows the stored state on first display.
		updateFavoriteItem(menu.findItem(R.id.favorite));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets the star's icon and title from the contact's starred state. A null item is ignored, and
	 * a failed lookup is logged and treated as not favourite.
	 */
	private void updateFavoriteItem(MenuItem favoriteItem) {
		if (favoriteItem != null) {
			boolean isFavorite = false;

			try {
				isFavorite = SubscriptionUtil.isFavorite(this, "" + contactId);
			} catch (Exception exp) {
				Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + exp.getMessage() + ")");
			}

			if (isFavorite) {
				favoriteItem.setIcon(R.drawable.ic_action_star_filled);
				favoriteItem.setTitle(R.string.remove_favorite);
			} else {
				favoriteItem.setIcon(R.drawable.ic_action_star_border);
				favoriteItem.setTitle(R.string.set_favorite);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.favorite:

                ArrayList<ContentProviderOperation> op_List = new ArrayList<ContentProviderOperation>();

                // The state is read again at tap time and the opposite value is written: a starred
                // contact gets STARRED "0", and any other contact gets "1".
                if(!SubscriptionUtil.isFavorite(this,""+contactId))
                {
                    // The update targets only the row whose _id equals contactId, which is passed
                    // as a bound selection argument.
                    op_List.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI).withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)}).withValue(ContactsContract.Contacts.STARRED, "1").build());
                    Log.d("Favourite","Adding");

                }
                else
                {
                    op_List.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI).withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)}).withValue(ContactsContract.Contacts.STARRED, "0").build());
                    Log.d("Favourite","Removing");
                }
                try {

                    // The single update goes through the contacts provider as a batch; a failure
                    // is only printed.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_List);
                    Log.d("Status","Successfull");
                }

                catch (Exception e) {

                    e.printStackTrace();
                }
				// The star is redrawn from a fresh read rather than flipped, so it matches the
				// stored value even when the batch failed.
				updateFavoriteItem(item);
				break;
			case android.R.id.home:
				// The up arrow behaves exactly like the back key.
				onBackPressed();
				break;
			case R.id.editContact:
				Intent intent = new Intent(Intent.ACTION_EDIT);
				// The contact id is appended to the contacts URI, and the system editor is opened
				// on it through ACTION_EDIT.
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				intent.setData(uri);
				startActivity(intent);
				break;
			default:
				break;
		}

		// Every branch ends here, and the superclass result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds one row's views together with the number bound to it, and travels with the row view in
	 * its tag when the view is recycled.
	 */
	static final class ViewHolder
	{
		String number;
		TextView nameView, typeView;
		ImageView callFreeIcon;
		int status;

		ImageButton callButton, smsButton;
	}

	/**
	 * Binds each ContactNumber to a phonebook_number_row view and reuses recycled rows.
	 */
	private final class NumberAdapter extends ArrayAdapter<ContactNumber>
	{
		public NumberAdapter(Context context, ArrayList<ContactNumber> numbers)
		{
			super(context, R.layout.phonebook_number_row, numbers);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			// A new row is inflated with attachToRoot false, because the ListView adds it itself,
			// and its views are looked up once and stored in the tag. A recycled row reuses that
			// stored holder.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.phonebook_number_row, parent, false);

				holder = new ViewHolder();
				holder.nameView = ((TextView) convertView.findViewById(R.id.number));
				holder.typeView = ((TextView) convertView.findViewById(R.id.type));
				holder.callFreeIcon = (ImageView) convertView.findViewById(R.id.callfree);

				holder.callButton = (ImageButton) convertView.findViewById(R.id.call_button);
				holder.smsButton = (ImageButton) convertView.findViewById(R.id.sms_button);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The holder fields are overwritten on every bind, so a recycled row never keeps the
			// previous item's number.
			holder.number = this.getItem(position).number;
			holder.nameView.setText(this.getItem(position).number);
			holder.typeView.setText(this.getItem(position).type);
			holder.status = this.getItem(position).status;
			// The SMS button shows only when the SIP config enables SMS, and GONE also frees its
			// space in the row.
			if (SIPProvider.getConfig().SMS)
			{
				holder.smsButton.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.smsButton.setVisibility(View.GONE);
			}
			// The listeners are reattached on each bind and read holder.number at tap time, which
			// is the number most recently bound to this row.
			holder.callButton.setOnClickListener(view -> startCall(holder, view));

			holder.smsButton.setOnClickListener(view -> sendSms(holder, view));

			return convertView;
		}

		private void startCall(final ViewHolder holder, View view)
		{
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			// Every non-digit is removed before sending, so "+1 (555) 010-2000" goes out in the
			// startcall extra as "15550102000".
			intent.putExtra("startcall", holder.number.replaceAll("\\D", ""));
			// This is an in-process local broadcast, so only receivers registered with
			// LocalBroadcastManager for this action get it.
			LocalBroadcastManager.getInstance(ShowDetailsActivity.this).sendBroadcast(intent);
		}

		private void sendSms(final ViewHolder holder, View view)
		{
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			// Same digits-only cleaning as for calls, sent under the startsms key.
			intent.putExtra("startsms", holder.number.replaceAll("\\D", ""));
			LocalBroadcastManager.getInstance(ShowDetailsActivity.this).sendBroadcast(intent);
		}
	}

}
