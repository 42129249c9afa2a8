/*
 * Fetches the full cinema list and hands the rows to the callback on the main thread. It reads no
 * shared state, so it can run before any cinema is chosen. Failures arrive as the server's error
 * text, or as empty text when the server was not reached.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cinemas (id_cinema, cinema, province, position, circuito_di_pagamento).
 */
public class APIGetCinema extends APIClient {

    public interface APIGetCinemaCallback {
        void onAPIGetCinemaOk(ArrayList<HashMap<String, String>> cinemas);
        void onAPIGetCinemaError(String error);
    }

    private final APIGetCinemaCallback callback;

    public APIGetCinema(Activity activity, APIGetCinemaCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void getCinema() {
        // Empty list, so the request goes out with an empty form body.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        post("getCinema", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Each cinema is one map whose fields are all Strings.
        callback.onAPIGetCinemaOk((ArrayList<HashMap<String, String>>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIGetCinemaError(error);
    }
}
