/*
 * Lists the call-log rows of one CallLogType and lets the user delete them, loading a page at a
 * time. CallLogLoader runs the query and writes the result into the cursor and totalCount fields.
 * onLoadFinished swaps that cursor into CallLogAdapter, and bindView asks for a bigger page when
 * the last row is bound. Row listeners in sibling classes reach back into selectedIds,
 * selectAllCheckBox and the adapter. The Delete menu item toggles a selection mode with
 * checkboxes; OK or take_action then deletes the chosen ids, or every log.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.contacts.ContactCache;
import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Provides Fragment for call log activity
 * Fragment contains a context menu to delete
 */

public final class CallLogFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks
{
    private ListView listView;
    private Handler handler = null;
    private int firstVisiblePosition = 0;

    /**
     * Each load grows rather than moves: the loader asks for page * pageSize rows, so page 1 reads
     * up to 50 rows and page 2 up to 100.
     */
    int page = 1;
    final int pageSize = 50;
    /**
     * totalCount is the row count of the latest load, set by CallLogLoader. previousCount is the
     * count when page last advanced, and onLoadFinished compares the two to tell whether the load
     * brought new rows.
     */
    int totalCount = 0;
    private int previousCount = 0;
    /**
     * firstVisiblePosition and savedTop are captured in bindView and restored in onLoadFinished,
     * so a larger cursor keeps the list at the same scroll offset.
     */
    private int savedTop = 0;
    /**
     * Becomes true once a load returns no more rows than the one before, which stops bindView from
     * restarting the loader.
     */
    private boolean loading = false;

    /**
     * Holds the _id values of the rows ticked in selection mode; it is created in onCreateView and
     * filled by CheckedChangeListener and SelectAllClickListener.
     */
    ArrayList<Long> selectedIds = null;

    private boolean pendingRefresh = false;

    /**
     * Assigned by CallLogLoader on its loading thread and read here and by SelectAllClickListener;
     * it is null until the first load returns.
     */
    Cursor cursor = null;
    CallLogAdapter adapter;

    private boolean selectionMode = false;

    CheckBox selectAllCheckBox;
    private LinearLayout selectAllHeader;

    private ViewGroup rootView = null;
    CallLogType callLogType = CallLogType.all;

    /**
     * Sets the type that decides which MessageStore query CallLogLoader runs.
     */
    public static CallLogFragment newInstance(final CallLogType callLogType) {
        CallLogFragment fragment = new CallLogFragment();
        fragment.callLogType = callLogType;
        return fragment;
    }

    /**
     * CallLogActivity uses all and missed; CallLogLoader has a query branch for each of the four.
     */
    public enum CallLogType {
        all, voip, missed, accessNumber
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        this.savedInstanceState = savedInstanceState;

        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);

        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));

        selectedIds = new ArrayList<>();

        handler = new Handler();

        listView = rootView.findViewById(R.id.list_call_logs);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AdapterScrollListener(adapter));

        registerForContextMenu(listView);
        // The post makes initLoader run after onCreateView has returned, when the adapter it feeds
        // is already set on the list.
        handler.post(new LoaderStarter(this));

        // register contact receiver
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(contactReceiver, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));

        return rootView;
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so each registration lasts
     * exactly as long as the fragment's view.
     */
    private BroadcastReceiver contactReceiver = new ContactLoadedReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                /* DELETE CALLLOG BUTTON */
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // CursorAdapter takes the item id from the cursor's _id column, so info.id names
                // exactly the long-pressed entry. Returning true marks the item as handled.
                if (info != null) {
                    MessageStore.getInstance(getActivity()).deleteCallLogs("" + info.id);
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true); // the fragment's Delete and OK menu items
    }

    @Override
    public void onDestroyView() {
        // Marks the loader's current cursor for redelivery, so the next view and its new adapter
        // get the existing data through onLoadFinished.
        LoaderManager.getInstance(this).markForRedelivery();

        // unregister contact receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactReceiver);

        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The id and args are ignored, because the fragment runs a single loader, id 0.
        return new CallLogLoader(this, getActivity());
    }

    @Override
    public void onLoadFinished(final Loader loader,
            final Object data)
    {
        Cursor cursor = (Cursor) data;
        adapter.swapCursor(cursor);
        // Example: the first load on page 1 returns 50 rows. totalCount 50 differs from
        // previousCount 0, so scroll is restored, previousCount becomes 50 and page becomes 2.
        // With 70 rows stored, the next load returns 70 and page becomes 3. The load after that
        // returns 70 again, equal to previousCount, so loading turns true and bindView stops
        // asking for more.
        if (totalCount != previousCount) {
            listView.setSelectionFromTop(firstVisiblePosition, savedTop);
            previousCount = totalCount;
            page++;
            loading = false;
        } else {
            loading = true;
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) { adapter.swapCursor(null); }

    final class CallLogAdapter extends CursorAdapter
    {
        /**
         * Starts with no cursor and without auto-requery; rows appear only after onLoadFinished
         * swaps a cursor in.
         */
        public CallLogAdapter() { super(CallLogFragment.this.getActivity(), null, false); }

        // lets the row listeners reach the fragment that owns this adapter
        CallLogFragment getFragment() { return CallLogFragment.this; }

        /**
         * Dates are compared as "dd, MMM yyyy" strings. The shared cursor is moved back one row to
         * read the previous date, then returned to its own position, because bindView reads the
         * rest of the row from it. At position 0 the move to -1 fails, previousDate stays empty
         * and the row gets a header. Two adjacent rows on the same day give false for the second.
         */
        private boolean isFirstOfDate(final Cursor cursor) {
            int position = cursor.getPosition();
            DateFormat df_date = new SimpleDateFormat("dd, MMM yyyy");
            String currentDate =
                    df_date.format(cursor.getLong(cursor.getColumnIndex("date")));
            String previousDate = "";
            if (cursor.moveToPosition(position - 1)) {
                previousDate = df_date.format(
                        cursor.getLong(cursor.getColumnIndex("date")));
            }
            cursor.moveToPosition(position);
            if (previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View view = CallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);

            holder = new ViewHolder();
            holder.selectCheckBox = (CheckBox) view.findViewById(R.id.item_select);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
            holder.showHeader = isFirstOfDate(cursor);
            holder.dateHeader = (TextView) view.findViewById(R.id.header);
            holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.headerSpec = (LinearLayout) view.findViewById(R.id.header_spec);
            holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
            view.setTag(holder);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            if (cursor == null) {
                return;
            }
            final ViewHolder holder = (ViewHolder) view.getTag();

            holder.showHeader = isFirstOfDate(cursor);

            // Taken on every bind, so the values match the list's current scroll when the next
            // cursor is swapped in.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedTop = (v == null) ? 0 : v.getTop();

            // Checkbox visibility depends only on selectionMode, so notifyDataSetChanged is enough
            // to show or hide every checkbox when the mode changes.
            if (selectionMode) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.selectCheckBox.setChecked(false);
            }

            // Fires when the last loaded row is bound, no load has come back without new rows, and
            // the cursor holds at least one full page. For example, with 50 rows, binding position
            // 49 restarts loader 0, which then reads page * pageSize rows.
            if (cursor.getPosition() == totalCount - 1 && !loading && cursor.getCount() >= pageSize) {
                LoaderManager.getInstance(CallLogFragment.this).restartLoader(0, null, CallLogFragment.this);
            }

            if (holder.showHeader) {
                holder.headerSpec.setVisibility(View.VISIBLE);
                SimpleDateFormat dateSdf = new SimpleDateFormat("dd, MMM yyyy");
                String currentDateHeader =
                        dateSdf.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                String todayDate = dateSdf.format(new Date());
                // Yesterday is the date string for the current time minus 86,400,000 ms. A header
                // equal to today's or yesterday's string is replaced by the localized label.
                String yesterDate = dateSdf.format(
                        new Date((System.currentTimeMillis() - (1000 * 60 * 60 * 24))));

                if (currentDateHeader.equals(todayDate)) {
                    currentDateHeader = CallLogFragment.this.getString(R.string.today);
                } else if (currentDateHeader.equals(yesterDate)) {
                    currentDateHeader = CallLogFragment.this.getString(R.string.yesterday);
                }
                holder.dateHeader.setText(currentDateHeader);
            } else {
                holder.headerSpec.setVisibility(View.GONE);
            }

            String number =
                    cursor.getString(cursor.getColumnIndex("number"));
            String duration =
                    cursor.getString(cursor.getColumnIndex("duration"));
            int mins = cursor.getInt(cursor.getColumnIndex("mininsec"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long date =
                    cursor.getLong(cursor.getColumnIndex("date")); //Date
            holder.callId = cursor.getLong(cursor.getColumnIndex("_id"));
            // The checked state comes from selectedIds and not from the recycled view, so a reused
            // row shows its own selection.
            if (selectedIds.contains(holder.callId)) {
                holder.selectCheckBox.setChecked(true);
            } else {
                holder.selectCheckBox.setChecked(false);
            }
            java.text.DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            holder.timeText.setText(timeFormat.format(new Date(date)));

            // Only type values 0 to 3 set an icon; type 2 also turns the name red below.
            if (type == 1) {
                holder.typeIcon.setBackgroundResource(R.drawable.incoming);
            } else if (type == 0) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing);
            } else if (type == 2) {
                holder.typeIcon.setBackgroundResource(R.drawable.missed);
            } else if (type == 3) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
            }

            if (type == 2) {
                holder.nameText.setTextColor(CallLogFragment.this.getResources().getColor(R.color.red));
            } else {
                holder.nameText.setTextColor(CallLogFragment.this.getResources().getColor(R.color.black));
            }

            // ContactCache is keyed by the raw number. Without a cached name, the number moves to
            // the name line, the second line shows the unknown string, and the number supplies the
            // initials for loadImageOrInitials.
            String contactName = ContactCache.names.get(number);
            if (contactName != null && !contactName.equals("")) {
                holder.nameText.setText(contactName);
                holder.numberText.setText(number);
            } else {
                holder.nameText.setText(number);
                holder.numberText.setText(CallLogFragment.this.getString(R.string.unknown));
                contactName = number;
            }
            String contactImageUri = ContactCache.photoUris.get(number);
            if (TextUtils.isEmpty(contactImageUri)) {
                ImageUtil.loadImageOrInitials(CallLogFragment.this.getActivity(), null,
                        holder.contactImage, contactName);
            } else {
                ImageUtil.loadImageOrInitials(CallLogFragment.this.getActivity(),
                        contactImageUri, holder.contactImage, contactName);
            }

            // The duration column must hold a decimal integer string, or Long.parseLong throws; it
            // goes to formatDuration together with the mininsec value.
            holder.durationText.setText(
                    RandomUtils.formatDuration(Long.parseLong(duration), mins).toString());

            // New listeners are made on every bind, so they carry this row's number and holder
            // rather than those of the row the view showed before.
            holder.itemLayout.setOnClickListener(new ItemClickListener(this, number, holder));
            holder.itemLayout.setOnLongClickListener(new ItemLongClickListener(this));
            holder.selectCheckBox.setOnCheckedChangeListener(
                    new CheckedChangeListener(this));
        }
    }

    /**
     * Cached on each row view through setTag. callId is the bound row's _id, and
     * CheckedChangeListener adds it to or removes it from selectedIds.
     */
    static final class ViewHolder
    {
        TextView dateHeader;
        TextView nameText;
        TextView timeText;
        TextView numberText;
        TextView durationText;
        ImageView typeIcon;
        long callId;
        boolean showHeader;
        LinearLayout headerSpec;
        LinearLayout itemLayout;
        CheckBox selectCheckBox;
        ImageView contactImage;
    }

    private static Bundle savedInstanceState;

    // switches the parent to the dialer and hands it the number
    static void openInDialer(CallLogFragment fragment, String number) {
        // Needs the hosting activity to have a RootActivity parent. showDialerTab runs first, so
        // getCurrentActivity is read after the switch and receives the number.
        RootActivity parent = (RootActivity) fragment.getActivity().getParent();
        parent.showDialerTab();
        ((ITelMobileDialerGUI) parent.getCurrentActivity()).setNumber(number);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.take_action:
                // Joins the selected ids into a comma list; for example, 3, 7 and 9 become
                // "3,7,9", and no selection gives an empty string.
                String selectedIdsString = "";

                for (int i = 0; i < selectedIds.size(); i++) {
                    if (selectedIdsString.length() == 0) {
                        selectedIdsString = "" + String.valueOf(selectedIds.get(i));
                    } else {
                        selectedIdsString = selectedIdsString + "," + String.valueOf(selectedIds.get(
                                i));
                    }
                }

                if (selectAllCheckBox.isChecked() && callLogType == CallLogType.all) { // Missed: only its selected ids
                    MessageStore.getInstance(getActivity()).deleteAllCallLogs();
                } else {
                    MessageStore.getInstance(getActivity()).deleteCallLogs(selectedIdsString);
                }

                // Hides the select-all header and leaves selection mode, which also rebuilds the
                // options menu.
                selectAllHeader.setVisibility(View.GONE);
                selectAllCheckBox.setChecked(false);

                adapter.notifyDataSetChanged();
                updateSelectionMode();
                break;
            default:
                break;
        }
    }

    /**
     * Leaves selection mode if it is on, hiding the header and rebinding rows so their checkboxes
     * disappear. It always invalidates the options menu, so onPrepareOptionsMenu can swap Delete
     * and OK.
     */
    private void updateSelectionMode() {

        if (selectionMode) {
            selectionMode = false;
            selectAllHeader.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts outside selection mode.
        updateSelectionMode();

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.calllog, menu);
        MenuItem okButton = menu.findItem(R.id.deleteOK);
        // OK starts hidden, and onPrepareOptionsMenu sets the final visibility on each menu
        // refresh.
        okButton.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // In selection mode only OK shows, and otherwise only Delete, so exactly one of the two is
        // visible.
        if (selectionMode) {
            MenuItem okButton = menu.findItem(R.id.deleteOK);
            okButton.setVisible(true);
            MenuItem deleteButton = menu.findItem(R.id.delete);
            deleteButton.setVisible(false);
        } else {
            MenuItem okButton = menu.findItem(R.id.deleteOK);
            okButton.setVisible(false);
            MenuItem deleteButton = menu.findItem(R.id.delete);
            deleteButton.setVisible(true);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:

                /* DELETE CALLLOG ITEMS */

                if (!selectionMode) {
                    // Selection mode starts only when the last loaded cursor has rows; a second
                    // tap on Delete leaves the mode without deleting anything.
                    if (cursor.getCount() != 0) {
                        selectionMode = true;
                        selectAllHeader.setVisibility(View.VISIBLE);
                        selectAllCheckBox.setChecked(false);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    updateSelectionMode();
                }
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;

            case R.id.deleteOK:
                /* DELETE OK */

                String selectedIdsString = "";

                // Same join and delete as the take_action button: the checked select-all box in
                // the all view removes every call log, and otherwise only the listed ids are
                // deleted.
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (selectedIdsString.length() == 0) {
                        selectedIdsString = "" + String.valueOf(selectedIds.get(i));
                    } else {
                        selectedIdsString = selectedIdsString + "," + String.valueOf(selectedIds.get(
                                i));
                    }
                }
                if (selectAllCheckBox.isChecked() && callLogType == CallLogType.all) { // Missed: only its selected ids
                    MessageStore.getInstance(getActivity()).deleteAllCallLogs();
                } else {
                    MessageStore.getInstance(getActivity()).deleteCallLogs(selectedIdsString);
                }

                selectAllHeader.setVisibility(View.GONE);
                selectAllCheckBox.setChecked(false);
                adapter.notifyDataSetChanged();
                updateSelectionMode();

                break;
            default:
                break;
        }
        // Returns false for every item, including the two handled above.
        return false;
    }
}
