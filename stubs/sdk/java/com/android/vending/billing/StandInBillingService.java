// Stand-in for the Play Store's billing service, bound by a run or test in its place. It answers unpaid:
// a buy request never grants a purchase; only the host's own call to own() marks an item as owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    final Context context;
    final Map<String, JSONObject> products = new LinkedHashMap<>();
    final Map<String, String> ownedByToken = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Lists a product in the store, as the developer console would. */
    public void addProduct(String productId, String title, long priceMicros, String currencyCode) throws JSONException {
        products.put(productId, new JSONObject()
                .put("productId", productId)
                .put("type", "inapp")
                .put("title", title)
                .put("price", String.format(java.util.Locale.US, "%s %.2f", currencyCode, priceMicros / 1e6))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode));
    }

    /** Marks an item as owned with the given purchase JSON (a test's own call; purchases never do). */
    public void own(String purchaseJson) throws JSONException {
        ownedByToken.put(new JSONObject(purchaseJson).getString("purchaseToken"), purchaseJson);
    }

    public boolean isOwned(String purchaseToken) {
        return ownedByToken.containsKey(purchaseToken);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }
        // The purchase screen; it never comes back with a purchase.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(ownedByToken.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : data) {
            signatures.add(""); // the stand-in cannot sign with the Play Store's key
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedByToken.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
