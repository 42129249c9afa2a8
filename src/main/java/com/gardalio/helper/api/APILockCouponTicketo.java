/*
 * Asks the server to hold the promo's coupon for a given session. The result map or the error text
 * reaches the callback on the main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import java.util.HashMap;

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
        // The promo in the shared state must hold a "CouponId"; the session is the one the caller
        // passes.
        post("lockCouponTicketo", couponFields(session));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Scalar values in the reply arrive as Strings.
        callback.onAPILockCouponTicketoOk((HashMap<String, Object>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPILockCouponTicketoError(error);
    }
}
