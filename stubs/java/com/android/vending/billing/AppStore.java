// Stand-in for the app store's billing service (a billing service, not rebuilt here). It answers
// unpaid: the signed data carries the nonce and no order. Only a test's own call of setPaid makes
// it answer with a purchased order, and then with an empty signature.
package com.android.vending.billing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppStore {
    private static boolean paid = false;

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** @return the signed data and its signature */
    public static String[] requestPurchase(Context context, String productId, long nonce) {
        try {
            JSONObject data = new JSONObject();
            data.put("nonce", nonce);
            JSONArray orders = new JSONArray();
            if (paid) {
                JSONObject order = new JSONObject();
                order.put("purchaseState", 0);
                order.put("productId", productId);
                order.put("purchaseTime", System.currentTimeMillis());
                orders.put(order);
            }
            data.put("orders", orders);
            return new String[] { data.toString(), "" };
        } catch (Exception e) {
            return new String[] { null, null };
        }
    }
}
