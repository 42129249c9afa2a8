package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

    public void getFullData() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        post("getCardEnabled", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        callback.onAPIGetCardEnabledOk((ArrayList<HashMap<String, String>>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIGetCardEnabledError(error);
    }
}
