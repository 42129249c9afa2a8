/*
 * Shows the server's cinema list in a ListView and lets subclasses narrow or reorder it.
 * onCreateView finds the views and calls load, whose server callback passes the list through
 * filter and then show. show builds one label per cinema and ties tap and long press to that same
 * list. Favourites are kept in MyStateManager as a list of id_cinema values, read by label and
 * rewritten by togglePreferito. A tap opens bookings only when the fromTickets argument is true;
 * otherwise it does nothing.
 */
package com.gardalio.webtic2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIGetCinema;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cinemas from the server, one row each, favourites marked with a star. With the fromTickets
 * argument a tap opens the user's bookings at that cinema; a long press adds the cinema to the
 * favourites or removes it.
 */
public class CinemaListFragment extends Fragment {

    /**
     * Shared app state, taken from the DataManager application in onCreateView; it holds the
     * favourites and the current fragment used to push screens.
     */
    protected MyStateManager stateManager;
    /**
     * Shown when the list is empty or the server call fails; protected so subclasses can change
     * its text in filter.
     */
    protected TextView empty;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // The application context must be a DataManager, or this cast throws ClassCastException.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        list = (ListView) rootView.findViewById(R.id.list);
        empty = (TextView) rootView.findViewById(R.id.empty);
        // load runs only after list and empty are assigned, because both callbacks use them.
        load();
        return rootView;
    }

    protected void load() {
        new APIGetCinema(getActivity(), new APIGetCinema.APIGetCinemaCallback() {
            @Override
            public void onAPIGetCinemaOk(ArrayList<HashMap<String, String>> cinemas) {
                // The answer can arrive after the fragment has left its activity; getActivity() is
                // then null, and the adapter and getString would fail, so the result is dropped.
                if (getActivity() != null) show(filter(cinemas));
            }

            @Override
            public void onAPIGetCinemaError(String error) {
                if (getActivity() != null) {
                    empty.setText(getString(R.string.ServerError));
                    empty.setVisibility(View.VISIBLE);
                }
            }
        }).getCinema();
    }

    /**
     * The cinemas that this list shows, in the order it shows them.
     */
    protected ArrayList<HashMap<String, String>> filter(ArrayList<HashMap<String, String>> cinemas) {
        return cinemas;
    }

    protected void show(final ArrayList<HashMap<String, String>> cinemas) {
        ArrayList<String> rows = new ArrayList<String>();
        // Rows and cinemas share indexes, so a clicked position maps straight back through
        // cinemas.get(position).
        for (HashMap<String, String> cinema : cinemas) rows.add(label(cinema));
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
        empty.setVisibility(cinemas.isEmpty() ? View.VISIBLE : View.GONE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(cinemas.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                togglePreferito(cinemas.get(position));
                // Redraws from the same list without running filter again, so the only visible
                // change is the star on the touched row.
                show(cinemas);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        });
    }

    protected String label(HashMap<String, String> cinema) {
        // A cinema named "Cinema Ariston" whose id is among the favourites gets the label "Cinema
        // Ariston ★".
        boolean preferito = stateManager.getPreferiti(getActivity()).contains(cinema.get("id_cinema"));
        return cinema.get("cinema") + (preferito ? " ★" : "");
    }

    protected void open(HashMap<String, String> cinema) {
        // Arguments may be null; in that case, or without fromTickets, a tap does nothing.
        if (getArguments() != null && getArguments().getBoolean("fromTickets")) {
            MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
            Bundle bundle = new Bundle();
            // The id, not the name, is what MyPrenotazioniFragment reads as its "cinema" argument.
            bundle.putString("cinema", cinema.get("id_cinema"));
            fragment.setArguments(bundle);
            stateManager.getCurFragment().replaceFragment(fragment, true);
        }
    }

    protected void togglePreferito(HashMap<String, String> cinema) {
        ArrayList<String> preferiti = stateManager.getPreferiti(getActivity());
        // remove returns false when the id is absent, and only then is it added: with favourites
        // ["3"], toggling "3" leaves [] and toggling "5" gives ["3", "5"].
        if (!preferiti.remove(cinema.get("id_cinema"))) preferiti.add(cinema.get("id_cinema"));
        stateManager.setPreferiti(getActivity(), preferiti);
    }
}
