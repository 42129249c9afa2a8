/*
 * Posts a promo code with the current cinema, show and chosen seats to be checked. The reply's
 * data map comes back to the callback on the main thread. A failure comes back as the server's
 * message, or as empty text if the server was not reached.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.HashMap;
import java.util.List;

/**
 * Checks a promo code against the seats of the show; gives the coupon, its promotion and the price of each covered seat.
 */
public class APICheckOutCartTicketo extends APIClient {

    public interface APICheckOutCartTicketoCallback {
        void onAPICheckOutCartTicketoOk(HashMap<String, Object> esito);
        void onAPICheckOutCartTicketoError(String error);
    }

    private final APICheckOutCartTicketoCallback callback;

    public APICheckOutCartTicketo(Activity activity, APICheckOutCartTicketoCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void getTicketo(String code) {
        // Needs curCinema, curEvento and curPosti set. Seats with idposto "12" and "13" are sent
        // as posti=12,13.
        List<NameValuePair> params = showFields();
        params.add(new BasicNameValuePair("code", code));
        post("checkOutCartTicketo", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Nested objects in the data arrive as HashMap, arrays as ArrayList and scalars as String.
        callback.onAPICheckOutCartTicketoOk((HashMap<String, Object>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPICheckOutCartTicketoError(error);
    }
}
