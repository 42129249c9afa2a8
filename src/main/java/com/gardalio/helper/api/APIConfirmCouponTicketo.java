package com.gardalio.helper.api;

import android.app.Activity;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(couponFields(stateManager.getSession()));
        post("confirmCouponTicketo", params);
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
