/*
 * Sends payment fields that the caller builds to the server and returns the reply map through the
 * callback on the main thread. On failure the callback gets the error text, which is empty when
 * the server was not reached.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;

import java.util.HashMap;
import java.util.List;

/**
 * Charges the card; gives IdTrans and PanMD5.
 */
public class APIExecutePayment extends APIClient {

    public interface APIExecutePaymentCallback {
        void onAPIExecutePaymentOk(HashMap<String, String> response);
        void onAPIExecutePaymentError(String error);
    }

    private final APIExecutePaymentCallback callback;

    public APIExecutePayment(Activity activity, APIExecutePaymentCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void executePayment(List<NameValuePair> fields) {
        // The fields are posted as given; no shared state is added.
        post("executePayment", fields);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Scalar values in the reply arrive as Strings.
        callback.onAPIExecutePaymentOk((HashMap<String, String>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIExecutePaymentError(error);
    }
}
