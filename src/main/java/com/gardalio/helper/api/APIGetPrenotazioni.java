/*
 * Fetches the signed-in user's bookings at the given cinema and hands the rows to the callback on
 * the main thread. The caller chooses the cinema, but the user's email comes from the shared
 * state. Errors arrive as text, empty when the server was not reached.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's bookings (idOrdine, iCodEvento, posti) at a cinema.
 */
public class APIGetPrenotazioni extends APIClient {

    public interface APIGetPrenotazioniCallback {
        void onAPIGetPrenotazioniOk(ArrayList<HashMap<String, String>> prenotazioni);
        void onAPIGetPrenotazioniError(String error);
    }

    private final APIGetPrenotazioniCallback callback;

    public APIGetPrenotazioni(Activity activity, APIGetPrenotazioniCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void getPrenotazioni(String idcinema) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Takes the cinema id as a parameter instead of from curCinema, so any cinema can be
        // listed.
        params.add(new BasicNameValuePair("idcinema", idcinema));
        // If no username is set, the value is null and post sends it as an empty sEmail.
        params.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));
        post("getPrenotazioni", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // One map per booking, with its fields as Strings.
        callback.onAPIGetPrenotazioniOk((ArrayList<HashMap<String, String>>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIGetPrenotazioniError(error);
    }
}
