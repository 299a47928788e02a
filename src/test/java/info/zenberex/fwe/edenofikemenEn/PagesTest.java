/*
 * Checks how the game's WebView pages behave: requests to the game host carry the app headers and
 * the session cookie, the loading view and the connection-error dialog react to page events, and
 * mail and external links are handed to other apps.
 */
package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import mockwebserver3.RecordedRequest;

public class PagesTest extends AppTest {

    @Test
    public void sameHostPageCarriesAppHeadersAndCookiesAndKeepsTheAnswers() throws Exception {
        startGame();
        String socialId = prefs().getString("X-Open-Social-Id", null);
        assertNotNull(socialId);
        // The saved social id is also the value the WebView client sends as a header.
        assertEquals(socialId, activity.webViewClient.headers.get("X-Open-Social-Id"));
        assertTrue(CookieManager.getInstance().getCookie(url("")).contains("session="));
        // Drops the start-up requests so that the last request below is the top page load.
        requests();

        activity.BrowserTop();
        host.loadPage();

        List<RecordedRequest> sent = requests();
        RecordedRequest top = sent.get(sent.size() - 1);
        assertEquals("/game/top/index", top.getUrl().encodedPath());
        // These headers are added to loads of the app's own host and are checked here as the
        // server received them.
        assertEquals("gl", top.getHeaders().get("X-NOVEL-APPLICATION"));
        assertEquals("1", top.getHeaders().get("X-APPLICATION-VERSION"));
        assertEquals(socialId, top.getHeaders().get("X-Open-Social-Id"));
        assertTrue(top.getHeaders().get("Cookie").contains("session="));
    }

    @Test
    public void loadingAnimationAndErrorDialog() throws Exception {
        startGame();
        View loading = activity.findViewById(R.id.loadingView);
        String page = url("game/quest/list");
        activity.webViewClient.onPageStarted(activity.mainWebView, page, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        activity.webViewClient.onPageFinished(activity.mainWebView, page);
        assertEquals(View.GONE, loading.getVisibility());
        String assetsPage = url("assets/event/index.html");
        // Pages under assets/ do not show the loading view, and the client returns null for them
        // so the WebView fetches them itself.
        activity.webViewClient.onPageStarted(activity.mainWebView, assetsPage, null);
        assertEquals(View.GONE, loading.getVisibility());
        assertNull(activity.webViewClient.shouldInterceptRequest(activity.mainWebView, Host.request(assetsPage)));

        // Error -2 is a failed host lookup, and it opens the connection-error dialog.
        activity.webViewClient.onReceivedError(activity.mainWebView, -2, "host lookup", page);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        // The negative button reloads the page that failed, so that page becomes the last loaded
        // URL.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals(page, lastUrl());

        activity.webViewClient.onReceivedError(activity.mainWebView, -2, "host lookup", page);
        // The positive button goes to the top page instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(url(AppConst.URL_TOP), lastUrl());
    }

    @Test
    public void mailAndExternalLinksOpenOutsideTheApp() throws Exception {
        startGame();
        // A true result means the app took over the link instead of loading it in the WebView.
        assertTrue(host.tap("mailto:support@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        assertTrue(host.tap("external-url://https://example.com/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
    }
}
