/*
 * Checks launch: the opening video shows a skip button, and the app moves to the region page when
 * the video ends or, with a saved server, to the top page on skip.
 */
package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {
    static final String REGION_PAGE = "file:///android_asset/html/select_region.html";

    @Test
    public void firstRunOpensRegionPageWhenTheVideoEnds() {
        activity = host.launch();
        View skip = activity.findViewById(R.id.videoSkipButton);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertNotNull(prefs().getString("USER-AGENT", null));
        assertTrue(host.shadowWebView().getJavascriptInterface("android") instanceof JavaScriptInterface);

        // Fires surfaceCreated, then advances the looper one second, the length Host gives every
        // clip, so the video ends.
        host.playOpeningVideo(true);

        assertEquals(REGION_PAGE, lastUrl());
        assertEquals(View.GONE, skip.getVisibility());
    }

    @Test
    public void skipWithSavedServerStartsTheGame() {
        saveServer();
        activity = host.launch();
        // Passing false leaves the video unfinished, so only the skip button moves the app on.
        host.playOpeningVideo(false);

        activity.findViewById(R.id.videoSkipButton).performClick();
        host.waitForUrl(url(AppConst.URL_TOP));

        assertEquals("gl", host.shadowWebView().getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));
        assertEquals("1", host.shadowWebView().getLastAdditionalHttpHeaders().get("X-APPLICATION-VERSION"));
    }
}
