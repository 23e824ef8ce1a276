/*
 * Fragment that shows a vertical strip of 27 rows, A to Z plus "#", for jumping through a list.
 * onCreateView measures the strip's full height, splits it into 27 equal bands in a TreeMap keyed
 * by vertical offset, and passes that map to an IndexTouchListener. lookupIndex turns a touch
 * offset into a row index using the same map.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class IndexFragment extends Fragment {

    ListView indexList;
    ListView indexedList = null;
    LinearLayoutManager layoutManager = null;
    Map<String, Integer> letterPositions = new HashMap<>();
    int selectedIndex = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_layout, container, false);
        this.indexList = (ListView) view.findViewById(R.id.lvIndex);
        IndexAdapter indexAdapter = new IndexAdapter(getActivity());
        this.indexList.setAdapter(indexAdapter);
        this.indexList.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST)); // all 27 rows, not one
        int height = this.indexList.getMeasuredHeight();
        TreeMap<Double, Integer> treemap = new TreeMap<>();
        buildIndexMap(treemap, height);
        this.indexList.setOnTouchListener(new IndexTouchListener(this, height, treemap));
        return view;
    }

    // Maps the start offset of each letter row to its index; a null marker sits just before the next row starts
    private static void buildIndexMap(TreeMap<Double, Integer> treeMap, int height) {
        // For example, height 540 gives a step of 20, so offsets 0, 20 and 40 map to indices 0, 1
        // and 2, with null markers at 19.9, 39.9 and 59.9. With height 0 every row shares offset
        // 0, so the map ends up holding only index 27 there, plus a marker at -0.1.
        double step = height / 27.0;
        double offset = 0.0;
        int index = 0;
        // When 27 × step rounds to at most height, one more entry with index 27 is added at the
        // bottom edge, and the index <= 27 check stops the loop right after it.
        while (offset <= height && index <= 27) {
            treeMap.put(offset, index);
            offset += step;
            treeMap.put(offset - 0.1, null);
            index++;
        }
    }

    // Finds the index for a touch offset, skipping the null markers between rows
    static Object lookupIndex(TreeMap map, Object key) {
        // With a step of 20, key 25 floors to offset 20 and gives 1, while key 19.95 floors to the
        // 19.9 marker, so the entry below it, offset 0, gives 0. A key below the first offset has
        // no floor and returns null.
        Map.Entry entry = map.floorEntry(key);
        if (entry != null && entry.getValue() == null) {
            entry = map.lowerEntry(entry.getKey());
        }
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    final class IndexAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        private String[] letters = new String[27];

        /**
         * Slots 0–25 get A to Z and slot 26 gets "#", matching the 27 rows from getCount. The cast
         * requires an Activity, which onCreateView supplies through getActivity().
         */
        private IndexAdapter(Context context) {
            int i = 0;
            while (i < 26) {
                this.letters[i] = Character.toString((char)(i + 'A'));
                ++i;
            }
            this.letters[26] = "#";
            this.context = context;
            this.inflater = ((Activity) this.context).getLayoutInflater();
        }

        public final Object getItem(int position) {
            return this.letters[position];
        }

        public final long getItemId(int position) {
            return 0L;
        }

        /**
         * A recycled row carries its holder in its tag, so findViewById runs only when a row view
         * is first inflated.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.index_single_item, parent, false);
                holder = new ViewHolder();
                holder.label = ((TextView) convertView.findViewById(R.id.tvPhoneBookIndex));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(this.letters[position]);
            return convertView;
        }

        public final int getCount() {
            return 27;
        }

        final class ViewHolder {
            TextView label;
        }
    }
}
