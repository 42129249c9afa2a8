/*
 * Asks the server for a new order id for the current cinema and passes it to the callback on the
 * main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

/**
 * A new order id.
 */
public class APIGetIdOrdine extends APIClient {

    public interface APIGetIdOrdineCallback {
        void onAPIGetIdOrdineOk(String response);
        void onAPIGetIdOrdineError(String error);
    }

    private final APIGetIdOrdineCallback callback;

    public APIGetIdOrdine(Activity activity, APIGetIdOrdineCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void getIdOrdine() {
        // curCinema must be set before this call.
        post("getIdOrdine", cinemaFields());
    }

    @Override
    protected void onOk(Object data) {
        // Any scalar data arrives as a String.
        callback.onAPIGetIdOrdineOk((String) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIGetIdOrdineError(error);
    }
}
