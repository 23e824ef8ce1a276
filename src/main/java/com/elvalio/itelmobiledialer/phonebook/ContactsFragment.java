package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.contacts.ContactCache;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.data.Presence;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The contacts: the starred phone contacts, then the contacts that use the app with their presence;
 * a search field and an A-Z side index over the phone contacts.
 */
public final class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * These are loader ids. Any id other than FAVOURITES_LOADER makes the contacts loader.
	 */
	static final int CONTACTS_LOADER = 0;
	static final int FAVOURITES_LOADER = 1;

	static boolean drawSideIndex = false;
	/**
	 * Static so that the static contactIdOf can reach the content resolver.
	 */
	static Context appContext;
	/**
	 * Touch positions kept in static fields. sideIndexY drives showSideIndexSelection.
	 */
	static float sideIndexX;
	static float sideIndexY;
	static float listTouchX;
	static float listTouchY;

	TextView searchField;
	CustomLinearLayout sideIndex;
	TextView sideIndexLabel;
	GestureDetector gestureDetector;
	String currentFilter;

	ListView listView;
	ContactsAdapter adapter;
	private Handler handler;
	private PresenceCache presenceCache;
	private Cursor favourites;
	private Cursor contacts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phonebook_contacts, container, false);
		appContext = getActivity().getApplicationContext();
		handler = new Handler();

		SearchView searchView = (SearchView) view.findViewById(R.id.search_view);
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
		searchField = (TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);

		listView = (ListView) view.findViewById(R.id.contacts_list);
		adapter = new ContactsAdapter();
		listView.setAdapter(adapter);

		sideIndex = (CustomLinearLayout) view.findViewById(R.id.side_index);
		sideIndexLabel = (TextView) view.findViewById(R.id.side_index_label);
		gestureDetector = new GestureDetector(getActivity(), new SideIndexGestureListener());
		sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
		sideIndex.getViewTreeObserver().addOnPreDrawListener(new SideIndexPreDrawListener(this));
		drawSideIndex = true;

		presenceCache = PresenceCache.getInstance(getActivity(), LoaderManager.getInstance(this));
		presenceCache.setLoadListener(new PresenceLoadedRunnable(this));
		LoaderManager.getInstance(this).initLoader(CONTACTS_LOADER, null, this);
		LoaderManager.getInstance(this).initLoader(FAVOURITES_LOADER, null, this);
		return view;
	}

	/** Search: the favourites are queried again with the filter, the app's contacts are filtered here. */
	void filterContacts(String s) {
		// Only the favourites reload. The app's contacts are filtered against currentFilter when
		// showContacts runs.
		currentFilter = s;
		drawSideIndex = true;
		LoaderManager.getInstance(this).restartLoader(FAVOURITES_LOADER, null, this);
	}

	/** Shows the letter under the finger on the side index and scrolls to the first contact with it. */
	void showSideIndexSelection() {
		int count = sideIndex.getChildCount();
		// Example: 26 letters on an index 520 px high, touched at y 130, gives item 6. A height of
		// 0 gives -1 and returns.
		int item = sideIndex.getHeight() == 0 ? -1 : (int) (sideIndexY * count / sideIndex.getHeight());
		if (item < 0 || item >= count) {
			return;
		}
		String letter = ((TextView) sideIndex.getChildAt(item)).getText().toString();
		sideIndexLabel.setVisibility(View.VISIBLE);
		// The label text is posted, so it is set on a later pass of the main loop.
		handler.post(new SetTextRunnable(this, letter));
		// The favourites come first, so a matching favourite wins over an app contact.
		for (int i = 0; i < adapter.rows.size(); i++) {
			if (((String) adapter.rows.get(i)[0]).toUpperCase(Locale.getDefault()).startsWith(letter)) {
				listView.setSelection(i);
				return;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == FAVOURITES_LOADER) {
			return new FavouritesCursorLoader(this, getActivity());
		}
		return new ContactsCursorLoader(this, getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Either cursor alone is enough to draw. The other may still be null.
		if (loader.getId() == FAVOURITES_LOADER) {
			favourites = cursor;
		} else {
			contacts = cursor;
		}
		showContacts();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to close this cursor, so the reference is dropped before
		// showContacts runs again.
		if (loader.getId() == FAVOURITES_LOADER) {
			favourites = null;
		} else {
			contacts = null;
		}
		showContacts();
	}

	// rows {name, contact id, photo, number}: the favourites, then the app's contacts that match the search
	private void showContacts() {
		ArrayList<Object[]> rows = new ArrayList<>();
		if (favourites != null && favourites.moveToFirst()) {
			do {
				rows.add(new Object[]{favourites.getString(favourites.getColumnIndex("display_name")),
						favourites.getLong(favourites.getColumnIndex("_id")),
						favourites.getString(favourites.getColumnIndex("photo_thumb_uri")), null});
			} while (favourites.moveToNext());
		}
		if (contacts != null && contacts.moveToFirst()) {
			// An empty filter matches every row, since contains("") is true.
			String filter = currentFilter == null ? "" : currentFilter.toLowerCase(Locale.getDefault());
			do {
				String name = contacts.getString(contacts.getColumnIndex("name"));
				String number = contacts.getString(contacts.getColumnIndex("number"));
				// The number is matched as typed, without changing case.
				if (name.toLowerCase(Locale.getDefault()).contains(filter) || number.contains(filter)) {
					// Each matching row runs one more contacts query, on the main thread.
					rows.add(new Object[]{name, contactIdOf(contacts.getString(contacts.getColumnIndex("lookup_key"))),
							ContactCache.photoUris.get(number), number});
				}
			} while (contacts.moveToNext());
		}
		adapter.rows = rows;
		adapter.notifyDataSetChanged();
	}

	// the phone contact an app user was matched to (by its lookup key), or -1
	private static long contactIdOf(String lookupKey) {
		// Stays -1 when the cursor is null or the lookup key matches no contact.
		long id = -1;
		Cursor cursor = appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.LOOKUP_KEY + " = ?",
				new String[]{lookupKey}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	final class ContactsAdapter extends BaseAdapter {
		final ContactsFragment contactsFragment = ContactsFragment.this;
		ArrayList<Object[]> rows = new ArrayList<>();

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever rows is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.phonebook_contact_row, parent, false);
			}
			Object[] row = rows.get(position);
			String name = (String) row[0];
			String photoUri = (String) row[2];
			// Favourite rows have no number (row[3] is null), so they show no presence.
			Presence presence = row[3] == null ? null : presenceCache.getPresence((String) row[3]);
			((TextView) convertView.findViewById(R.id.contact_name)).setText(name);
			((TextView) convertView.findViewById(R.id.presence_note)).setText(presence == null ? "" : presence.content);
			ImageUtil.loadImageOrInitials(getActivity(), photoUri, (ImageView) convertView.findViewById(R.id.contact_image), name);
			// Listeners are set on every bind, so a recycled row never keeps another contact's
			// click.
			convertView.setOnClickListener(new ContactClickListener(this, name, (Long) row[1], photoUri));
			convertView.setOnTouchListener(new TouchPositionListener(this));
			return convertView;
		}
	}
}
