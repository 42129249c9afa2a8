/*
 * Asks the server whether the current cinema's fiscal server answers. The answer comes back on the
 * main thread, either as the address or as an error message, which is empty when the server was
 * not reached.
 */
package com.gardalio.helper.api;

import android.app.Activity;

/**
 * Checks that the cinema's fiscal server answers; gives its address.
 */
public class APICheckFiscalServer extends APIClient {

    public interface APICheckFiscalServerCallback {
        void onAPICheckFiscalServerOk(String url);
        void onAPICheckFiscalServerError(String error);
    }

    private final APICheckFiscalServerCallback callback;

    public APICheckFiscalServer(Activity activity, APICheckFiscalServerCallback callback) {
        super(activity);
        this.callback = callback;
    }

    /**
     * curCinema must be set: its id is read here, on the calling thread.
     */
    public void checkFiscalServer() {
        post("checkFiscalServer", cinemaFields());
    }

    @Override
    protected void onOk(Object data) {
        // The reply's data becomes a String, or null if the data was null.
        callback.onAPICheckFiscalServerOk((String) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPICheckFiscalServerError(error);
    }
}
