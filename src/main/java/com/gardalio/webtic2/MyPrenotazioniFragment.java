/*
 * Lists the user's bookings at one cinema. onCreateView inflates the shared list layout and asks
 * APIGetPrenotazioni for the bookings of the id in the "cinema" argument, which must be set, as
 * CinemaListFragment.open does. Each booking becomes one text row from the Prenotazione string
 * with its order id, event code and seats. The empty line reads NessunaPrenotazione when there are
 * none, or ServerError when the call fails.
 */
package com.gardalio.webtic2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.api.APIGetPrenotazioni;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's bookings at the cinema of the "cinema" argument (order, show, seats), with a line
 * when there are none.
 */
public class MyPrenotazioniFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // Final locals, so the callback can reach the views without fields.
        final ListView list = (ListView) rootView.findViewById(R.id.list);
        final TextView empty = (TextView) rootView.findViewById(R.id.empty);
        new APIGetPrenotazioni(getActivity(), new APIGetPrenotazioni.APIGetPrenotazioniCallback() {
            @Override
            public void onAPIGetPrenotazioniOk(ArrayList<HashMap<String, String>> prenotazioni) {
                // The answer may come after the fragment has left its activity, when getString and
                // the adapter would fail.
                if (getActivity() == null) return;
                ArrayList<String> rows = new ArrayList<String>();
                for (HashMap<String, String> p : prenotazioni) {
                    rows.add(getString(R.string.Prenotazione, p.get("idOrdine"), p.get("iCodEvento"), p.get("posti")));
                }
                list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
                empty.setText(getString(R.string.NessunaPrenotazione));
                // Visibility follows the rows, so the NessunaPrenotazione text set above only
                // appears for an empty list.
                empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAPIGetPrenotazioniError(String error) {
                if (getActivity() == null) return;
                empty.setText(getString(R.string.ServerError));
                empty.setVisibility(View.VISIBLE);
            }
        }).getPrenotazioni(getArguments().getString("cinema"));
        return rootView;
    }
}
