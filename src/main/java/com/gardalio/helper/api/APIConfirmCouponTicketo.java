/*
 * Confirms the promo's coupon with the server for the session held in the shared state. The result
 * map or the error text reaches the callback on the main thread.
 */
package com.gardalio.helper.api;

import android.app.Activity;

import java.util.HashMap;

/**
 * Uses the promo's coupon up once the seats are booked.
 */
public class APIConfirmCouponTicketo extends APIClient {

    public interface APIConfirmCouponTicketoCallback {
        void onAPIConfirmCouponTicketoOk(HashMap<String, Object> esito);
        void onAPIConfirmCouponTicketoError(String error);
    }

    private final APIConfirmCouponTicketoCallback callback;

    public APIConfirmCouponTicketo(Activity activity, APIConfirmCouponTicketoCallback callback) {
        super(activity);
        this.callback = callback;
    }

    public void confirmCoupon() {
        // Unlike lock and unlock, the session is read from the state manager and not passed in.
        // The promo must already hold a "CouponId".
        post("confirmCouponTicketo", couponFields(stateManager.getSession()));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onOk(Object data) {
        callback.onAPIConfirmCouponTicketoOk((HashMap<String, Object>) data);
    }

    @Override
    protected void onError(String error) {
        callback.onAPIConfirmCouponTicketoError(error);
    }
}
