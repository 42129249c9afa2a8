/*
 * Posts the fields that the caller builds to book the seats, and hands the reply map or the error
 * text to the callback on the main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;

import java.util.HashMap;
import java.util.List;

/**
 * Books the locked seats once they are paid.
 */
public class APISetAcquistoPostiTkt extends APIClient {

    public interface APISetAcquistoPostiTktCallback {
        void onAPISetAcquistoPostiTktOk(HashMap<String, Object> esito);
        void onAPISetAcquistoPostiTktError(String error);
    }

    private final APISetAcquistoPostiTktCallback callback;

    public APISetAcquistoPostiTkt(Activity activity, APISetAcquistoPostiTktCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void acquistaPosti(List<NameValuePair> fields) {
        // No shared state is read here; the caller's list decides everything sent.
        post("setAcquistoPostiTkt", fields);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Nested values keep the HashMap and ArrayList forms that the reply parser gives.
        callback.onAPISetAcquistoPostiTktOk((HashMap<String, Object>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPISetAcquistoPostiTktError(error);
    }
}
