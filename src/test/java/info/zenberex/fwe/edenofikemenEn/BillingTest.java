/*
 * Runs the store purchase path against the fake billing service held by Host. It covers shop
 * prices, a cancelled purchase, and a payment saved under PAYMENT_BACKUP by an earlier session,
 * which the app reports to the game server at the next start.
 */
package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mockwebserver3.RecordedRequest;

public class BillingTest extends AppTest {
    /**
     * Purchase JSON that the fake store returns as owned; the tests check its token tok-1 to see
     * whether the item was consumed.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"tok-1\","
            + "\"developerPayload\":\"pay-1ab12c\"}";

    @Test
    public void shopPricesComeFromProductListAndStore() throws Exception {
        // The price is given in micros: 990000 micros is 0.99, which the page receives as 'USD
        // 0.99' next to the listed value 100.
        host.billing.addProduct("gem_100", "100 Gems", 990000, "USD");
        startGame();

        host.tap("app-api://payment,setPrice");
        View loading = activity.findViewById(R.id.loadingView);
        // The loading view covers the screen while prices are fetched and disappears once setPrice
        // has been sent.
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.waitFor(() -> loading.getVisibility() == View.GONE);

        // gem_500 is in the game's list but not in the store: no price for it.
        assertEquals("javascript:setPrice(100,'USD 0.99');", lastJs());
    }

    @Test
    public void unpaidPurchaseEndsWithoutReceipt() throws Exception {
        host.billing.addProduct("gem_100", "100 Gems", 990000, "USD");
        startGame();
        requests();

        host.tap("app-api://payment,gem_100,pay-1");
        host.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // The buy screen starts with request code 11000, and the result below must carry that code
        // to be matched.
        assertEquals(11000, buy.requestCode);

        // A cancel with no data: there is no receipt, so nothing is saved and no shop call reaches
        // the server.
        activity.onActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
        host.idle();

        assertEquals("購入失敗", lastLog("AppConst"));
        assertNull(prefs().getString("PAYMENT_BACKUP", null));
        for (RecordedRequest r : requests()) {
            assertFalse(r.getUrl().encodedPath().startsWith("/game/shop"));
        }
    }

    @Test
    public void savedPaymentIsCheckedAtGameStartAndConsumed() throws Exception {
        host.billing.addProduct("gem_100", "100 Gems", 990000, "USD");
        // The store already owns the purchase and a backup for it is saved, so the payment is
        // still unreported when the app launches.
        host.billing.own(PURCHASE);
        savePayment("pay-1");

        activity = host.launch();
        host.playOpeningVideo(true);
        host.waitForUrl(url("game/shop/buyfinish"));

        // Success means the item is consumed in the store, the backup is deleted and a purchase
        // event is logged.
        assertFalse(host.billing.isOwned("tok-1"));
        assertNull(prefs().getString("PAYMENT_BACKUP", null));
        RecordedRequest callback = find(requests(), "/game/shop/callback");
        assertEquals("POST", callback.getMethod());
        // The callback is a form POST that carries the saved payment id and status 2, together
        // with the app's own header.
        assertTrue(callback.getBody().utf8().contains("&paymentId=pay-1&status=2"));
        assertEquals("gl", callback.getHeaders().get("X-NOVEL-APPLICATION"));
        assertTrue(lastLog("AppsFlyer").startsWith("af_purchase"));
    }

    @Test
    public void rejectedReceiptOpensTopAndKeepsThePayment() throws Exception {
        // Here the callback is still sent, but the game opens the top page, and both the owned
        // item and the backup stay in place.
        host.billing.own(PURCHASE);
        savePayment("pay-2");

        activity = host.launch();
        host.playOpeningVideo(true);
        host.waitForUrl(url(AppConst.URL_TOP));

        assertNotNull(find(requests(), "/game/shop/callback"));
        assertTrue(host.billing.isOwned("tok-1"));
        assertNotNull(prefs().getString("PAYMENT_BACKUP", null));
    }

    void savePayment(String paymentId) {
        saveServer();
        Map<String, String> payment = new HashMap<>();
        // The receipt is the purchase JSON in URL-safe Base64 on one line. saveServer runs first
        // so that the launch goes straight to the saved server.
        payment.put("receipt", Base64.encodeToString(PURCHASE.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        payment.put("signature", "");
        payment.put("token", "tok-1");
        payment.put("paymentId", paymentId);
        payment.put("productId", "gem_100");
        prefs().edit().putString("PAYMENT_BACKUP", new Gson().toJson(payment)).commit();
    }

    /**
     * Returns the first request whose path matches exactly, or null when none does.
     */
    static RecordedRequest find(List<RecordedRequest> requests, String path) {
        for (RecordedRequest r : requests) {
            if (r.getUrl().encodedPath().equals(path)) {
                return r;
            }
        }
        return null;
    }
}
