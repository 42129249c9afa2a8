package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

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
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        post("getIdOrdine", params);
    }

    @Override
    protected void onOk(Object data) {
        callback.onAPIGetIdOrdineOk((String) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIGetIdOrdineError(error);
    }
}
