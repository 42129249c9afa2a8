package com.gardalio.helper.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP and JSON work that every API client shares. A call posts its fields, form-encoded, to
 * the server address plus the call's path, off the main thread. The reply is a JSON object
 * {"ok": true, "data": ...} or {"ok": false, "error": "message"}; its data, with objects as
 * HashMap, arrays as ArrayList and every value as a String, goes to onOk, its error to onError,
 * both on the main thread. A call that does not reach the server gets an empty error.
 */
public abstract class APIClient {

    /**
     * Shared by every client. The cached pool gives each concurrent call its own thread, so
     * replies can come back in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected final MyStateManager stateManager;

    protected APIClient(Activity activity) {
        // The application context must be DataManager, or this throws ClassCastException.
        stateManager = ((DataManager) activity.getApplicationContext()).getStateManager();
    }

    protected abstract void onOk(Object data);

    protected abstract void onError(String error);

    /**
     * The field of the cinema being bought at.
     */
    protected List<NameValuePair> cinemaFields() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Throws NullPointerException on the calling thread if no cinema has been chosen yet.
        params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        return params;
    }

    /**
     * The fields of the show being bought: the cinema, the show (evento) and the seat ids,
     * comma-separated.
     */
    protected List<NameValuePair> showFields() {
        List<NameValuePair> params = cinemaFields();
        params.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
        // Seats with idposto 12 and 13 give "12,13". An empty seat list gives "", and a null one
        // throws.
        String posti = "";
        for (SeatMap seat : stateManager.getCurPosti()) {
            posti += (posti.length() > 0 ? "," : "") + seat.getPosto().get("idposto");
        }
        params.add(new BasicNameValuePair("posti", posti));
        return params;
    }

    /**
     * The fields of the promo's coupon, held for the session.
     */
    protected List<NameValuePair> couponFields(String session) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Promo values built by toJava are Strings, so toString returns the id as it came. A promo
        // without CouponId throws.
        params.add(new BasicNameValuePair("CouponId", stateManager.getPromo().get("CouponId").toString()));
        params.add(new BasicNameValuePair("sSessionId", session));
        return params;
    }

    protected void post(final String path, final List<NameValuePair> params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object data = null;
                String error = null;
                try {
                    StringBuilder body = new StringBuilder();
                    for (NameValuePair p : params) {
                        if (body.length() > 0) body.append('&');
                        // A null value is sent as an empty one. URLEncoder turns a space into '+',
                        // so "a b" is sent as "a+b".
                        body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                    }
                    // SERVER must end with "/", since the path is appended directly, as in SERVER
                    // + "login".
                    HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    // getInputStream throws on an HTTP error status, so such a reply ends in the
                    // empty error even if its body carried JSON.
                    JSONObject reply = new JSONObject(read(connection.getInputStream()));
                    // A missing "ok" counts as failure. A failure without "error" gives "", which
                    // looks the same as a call that never reached the server.
                    if (reply.optBoolean("ok")) data = toJava(reply.opt("data"));
                    else error = reply.optString("error");
                } catch (Exception e) {
                    if (Constants.DEBUG) Log.e("APIClient", path + ": " + e);
                    // Every failure here, including malformed JSON or a bad URL, reports "" as the
                    // error.
                    error = "";
                }
                final Object result = data;
                final String message = error;
                // Both callbacks run on the main thread. Nothing checks whether the activity still
                // exists by then.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null message means success, even when the data itself is null.
                        if (message == null) onOk(result);
                        else onError(message);
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        // The reply is always decoded as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }

    private static Object toJava(Object json) throws Exception {
        // JSON null becomes Java null, both in maps and in lists.
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        // Numbers and booleans become strings: 3 gives "3", 2.5 gives "2.5" and true gives "true".
        return json.toString();
    }
}
