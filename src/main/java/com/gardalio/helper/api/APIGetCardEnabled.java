/*
 * Fetches the payment cards the current cinema accepts and hands the list of rows to the callback
 * on the main thread. Errors arrive as text, empty when the server was not reached.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cards (IdCarta, Nome) that the cinema accepts.
 */
public class APIGetCardEnabled extends APIClient {

    public interface APIGetCardEnabledCallback {
        void onAPIGetCardEnabledOk(ArrayList<HashMap<String, String>> response);
        void onAPIGetCardEnabledError(String error);
    }

    private final APIGetCardEnabledCallback callback;

    public APIGetCardEnabled(Activity activity, APIGetCardEnabledCallback callback) {
        super(activity);
        this.callback = callback;
    }

    /**
     * Posts to "getCardEnabled" with only the current cinema's id, so curCinema must be set.
     */
    public void getFullData() {
        post("getCardEnabled", cinemaFields());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Each row is a map of string fields; a null data gives null.
        callback.onAPIGetCardEnabledOk((ArrayList<HashMap<String, String>>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIGetCardEnabledError(error);
    }
}
