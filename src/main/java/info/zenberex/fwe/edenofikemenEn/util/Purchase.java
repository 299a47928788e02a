/*
 * Parses the store's purchase JSON once into SKU, order id and token, and keeps the exact JSON
 * text and signature because the signature covers that text. optString gives an empty string
 * instead of null when a field is missing, and text that is not a JSON object makes the
 * constructor throw JSONException.
 */
package info.zenberex.fwe.edenofikemenEn.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON that the billing service returns, with its signature.
 */
public class Purchase {
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mOrderId;
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public String getToken() { return mToken; }
    public String getSignature() { return mSignature; }
    public String getOriginalJson() { return mOriginalJson; }
}
