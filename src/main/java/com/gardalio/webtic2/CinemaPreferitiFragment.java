/*
 * Keeps only the favourite cinemas, in the server's order, and makes the empty line read
 * NessunPreferito.
 */
package com.gardalio.webtic2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The favourite cinemas, with a line that says so when there are none.
 */
public class CinemaPreferitiFragment extends CinemaListFragment {

    @Override
    protected ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> cinemas) {
        // Set here, on each successful load, so show reveals this text when no favourite is left;
        // a server error sets ServerError instead.
        empty.setText(getString(R.string.NessunPreferito));
        ArrayList<String> preferiti = stateManager.getPreferiti(getActivity());
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> cinema : cinemas) {
            if (preferiti.contains(cinema.get("id_cinema"))) result.add(cinema);
        }
        return result;
    }
}
