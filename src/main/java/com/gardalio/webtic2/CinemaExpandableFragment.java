/*
 * Shows the cinemas that CinemaListFragment loads as an expandable list: one group per province,
 * in sorted order, with that province's cinemas under it. Two parallel structures are built in the
 * same order, the plain rows for the adapter and the cinema maps for the click handlers, so a
 * group and child index from a click finds its cinema. A long press on a cinema toggles it as a
 * favourite and rebuilds the whole list.
 */
package com.gardalio.webtic2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.gardalio.helper.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cinemas of CinemaListFragment, grouped by province.
 */
public class CinemaExpandableFragment extends CinemaListFragment {

    /**
     * Built in code rather than inflated; the listeners set in show() are attached to it.
     */
    private ExpandableListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before load() is called, so the state manager is in place when the inherited
        // loading runs.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        list = new ExpandableListView(getActivity());
        load();
        return list;
    }

    @Override
    protected void show(final ArrayList<HashMap<String, String>> cinemas) {
        // TreeMap keeps the provinces sorted by name, so provinces "MI" and "BG" become groups 0 =
        // BG and 1 = MI. A null province cannot be a key under natural ordering and throws
        // NullPointerException.
        final TreeMap<String, ArrayList<HashMap<String, String>>> byProvince = new TreeMap<String, ArrayList<HashMap<String, String>>>();
        for (HashMap<String, String> cinema : cinemas) {
            if (!byProvince.containsKey(cinema.get("province"))) byProvince.put(cinema.get("province"), new ArrayList<HashMap<String, String>>());
            byProvince.get(cinema.get("province")).add(cinema);
        }
        // values() follows the same sorted key order as keySet() below, so groups.get(g) is the
        // cinemas of adapter group g.
        final List<ArrayList<HashMap<String, String>>> groups = new ArrayList<ArrayList<HashMap<String, String>>>(byProvince.values());
        List<Map<String, String>> groupRows = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childRows = new ArrayList<List<Map<String, String>>>();
        for (String province : byProvince.keySet()) {
            groupRows.add(row(province));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            // Child rows are added in the same order as the province's list, so child index c is
            // groups.get(g).get(c).
            for (HashMap<String, String> cinema : byProvince.get(province)) rows.add(row(label(cinema)));
            childRows.add(rows);
        }
        // Every row map has the single key "name", shown in the layout's text1 view for both group
        // and child rows.
        String[] from = {"name"};
        int[] to = {android.R.id.text1};
        list.setAdapter(new SimpleExpandableListAdapter(getActivity(), groupRows, android.R.layout.simple_expandable_list_item_1, from, to,
                childRows, android.R.layout.simple_list_item_1, from, to));
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                open(groups.get(group).get(child));
                // Returning true marks the click as handled.
                return true;
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the visible rows, with group headers included. With group 0
                // expanded to two cinemas, rows 1 and 2 are its children and row 3 is group 1. The
                // packed value gives back the group and child index.
                long packed = list.getExpandableListPosition(position);
                // A long press on a province header is left unhandled.
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) return false;
                togglePreferito(groups.get(ExpandableListView.getPackedPositionGroup(packed)).get(ExpandableListView.getPackedPositionChild(packed)));
                // Rebuilding with a new adapter makes the row labels reflect the changed
                // favourite.
                show(cinemas);
                return true;
            }
        });
    }

    /**
     * Wraps one label in the single-key map that the adapter's from array expects.
     */
    private static Map<String, String> row(String name) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("name", name);
        return row;
    }
}
