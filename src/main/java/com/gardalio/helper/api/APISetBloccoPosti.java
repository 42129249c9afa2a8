/*
 * Asks the server to lock the chosen seats of the current show for a session. It sends the cinema,
 * the show, the seat ids and the session. The reply, read as text, or the error text reaches the
 * callback on the main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Locks the chosen seats of the show for the session.
 */
public class APISetBloccoPosti extends APIClient {

    public interface APISetBloccoPostiCallback {
        void onAPISetBloccoPostiOk(String response);
        void onAPISetBloccoPostiError(String error);
    }

    private final APISetBloccoPostiCallback callback;

    public APISetBloccoPosti(Activity activity, APISetBloccoPostiCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void bloccoPosti(String session) {
        List<NameValuePair> params = showFields();
        // The session is added after the cinema, show and seat fields, so the request needs
        // curCinema, curEvento and curPosti set.
        params.add(new BasicNameValuePair("sSessionId", session));
        post("setBloccoPosti", params);
    }

    @Override
    protected void onOk(Object data) {
        // Any scalar data arrives as a String.
        callback.onAPISetBloccoPostiOk((String) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPISetBloccoPostiError(error);
    }
}
