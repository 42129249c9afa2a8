package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the promo's coupon for the session.
 */
public class APILockCouponTicketo extends APIClient {

    public interface APILockCouponTicketoCallback {
        void onAPILockCouponTicketoOk(HashMap<String, Object> esito);
        void onAPILockCouponTicketoError(String error);
    }

    private final APILockCouponTicketoCallback callback;

    public APILockCouponTicketo(Activity activity, APILockCouponTicketoCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void lockCoupon(String session) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(couponFields(session));
        post("lockCouponTicketo", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        callback.onAPILockCouponTicketoOk((HashMap<String, Object>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPILockCouponTicketoError(error);
    }
}
