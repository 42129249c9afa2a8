/*
 * Asks the server to release the promo coupon that a session holds. The reply map or the error
 * text reaches the callback on the main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import java.util.HashMap;

/**
 * Lets the coupon that the session holds go.
 */
public class APIUnlockCouponTicketo extends APIClient {

    public interface APIUnlockCouponTicketoCallback {
        void onAPIUnlockCouponTicketoOk(HashMap<String, Object> esito);
        void onAPIUnlockCouponTicketoError(String error);
    }

    private final APIUnlockCouponTicketoCallback callback;

    public APIUnlockCouponTicketo(Activity activity, APIUnlockCouponTicketoCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void unlockCoupon(String session) {
        // The promo in the shared state must still hold its "CouponId" when this is called.
        post("unlockCouponTicketo", couponFields(session));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        // Scalar values in the reply arrive as Strings.
        callback.onAPIUnlockCouponTicketoOk((HashMap<String, Object>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIUnlockCouponTicketoError(error);
    }
}
