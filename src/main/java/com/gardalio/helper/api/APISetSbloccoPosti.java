/*
 * Asks the server to release seats of the current show for a session. It sends the same fields as
 * the lock request and hands the text reply or the error to the callback on the main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Releases the seats of the show that the session locked.
 */
public class APISetSbloccoPosti extends APIClient {

    public interface APISetSbloccoPostiCallback {
        void onAPISetSbloccoPostiOk(String response);
        void onAPISetSbloccoPostiError(String error);
    }

    private final APISetSbloccoPostiCallback callback;

    public APISetSbloccoPosti(Activity activity, APISetSbloccoPostiCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void sbloccoPosti(String session) {
        // The seat ids come from curPosti as it stands at this call, so only the seats still
        // listed there are named in the release.
        List<NameValuePair> params = showFields();
        params.add(new BasicNameValuePair("sSessionId", session));
        post("setSbloccoPosti", params);
    }

    @Override
    protected void onOk(Object data) {
        // An error, including an empty one when the server was not reached, goes to the other
        // callback.
        callback.onAPISetSbloccoPostiOk((String) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPISetSbloccoPostiError(error);
    }
}
