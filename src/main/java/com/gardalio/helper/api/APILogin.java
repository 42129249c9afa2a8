/*
 * Sends an email and password to the server's login call and passes the reply map to the callback
 * on the main thread. This class does not store the session, username or login flag in the shared
 * state.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Signs the user in; gives the session.
 */
public class APILogin extends APIClient {

    public interface APILoginCallback {
        void onAPILoginOk(HashMap<String, String> response);
        void onAPILoginError(String error);
    }

    private final APILoginCallback callback;

    public APILogin(Activity activity, APILoginCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void login(String email, String password) {
        // Sent as form fields; a null value goes out as empty text.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        post("login", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Scalar fields of the reply arrive as Strings.
        callback.onAPILoginOk((HashMap<String, String>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPILoginError(error);
    }
}
