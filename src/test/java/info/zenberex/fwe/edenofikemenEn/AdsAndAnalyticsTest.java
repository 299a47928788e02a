package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AdsAndAnalyticsTest extends AppTest {

    @Test
    public void firstSessionSocialIdReachesTapjoyAndShopOfferShows() throws Exception {
        startGame();
        // The first session creates a social id and saves it; the same value must reach the
        // activity and the offer SDK's user id.
        String socialId = prefs().getString("X-Open-Social-Id", null);
        assertEquals(socialId, activity.social_id);
        assertEquals("setUserID " + socialId, lastLog("Tapjoy"));

        host.tap("app-api://tapjoy,check,CurrencyShop");
        assertEquals("javascript:tapjoy.CurrencyShopShow();", lastJs());

        host.tap("app-api://tapjoy,show,CurrencyShop");
        assertTrue(ShadowLog.getLogsForTag("AppConst").stream()
                .anyMatch(log -> log.msg.equals("onContentShow for placement EN_CurrencyShop")));
        // Once dismissed, the offer is requested again.
        assertEquals("onContentReady for placement EN_CurrencyShop", lastLog("AppConst"));
    }

    @Test
    public void shopOfferIsNotShownWhenTapjoyCannotConnect() throws Exception {
        // This is static SDK state; the base class's @After sets it back to reachable for the next
        // test.
        Tapjoy.setReachable(false);
        startGame();
        host.tap("app-api://tapjoy,check,CurrencyShop");
        host.tap("app-api://tapjoy,show,CurrencyShop");
        assertNull(lastJs());
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        // Only the HP unit gets a reward set up, so the ticket unit checked at the end has nothing
        // to show.
        RewardedVideoAd.setUnitReward("YOUR_ADMOB_UNIT_ID_HP_EN", "Hp", 1);
        startGame();
        host.tap("app-api://bgm,play,bgm_title.mp3");
        // Playing music is not a page call, so no JavaScript comes back.
        assertNull(lastJs());

        host.tap("app-api://tapjoy,check,InsufficientHp");
        assertEquals("javascript:tapjoy.InsufficientHpShow();", lastJs());
        // A second check still answers with the button, so checking does not use up the loaded
        // video.
        host.tap("app-api://tapjoy,check,InsufficientHp");
        assertEquals("javascript:tapjoy.InsufficientHpShow();", lastJs());

        // The trailing 42 is passed unchanged into the page's reward call, and the music keeps
        // playing after the video.
        host.tap("app-api://tapjoy,show,InsufficientHp,42");
        assertEquals("javascript:admob.getHp(42)", lastJs());
        assertTrue(activity.BGMPlayer.isPlaying());

        // A unit the ad network does not fill never shows its button.
        host.tap("app-api://tapjoy,check,InsufficientTicket");
        host.tap("app-api://tapjoy,check,InsufficientTicket");
        assertNotEquals("javascript:tapjoy.InsufficientTicketShow();", lastJs());
    }

    @Test
    public void launchesAndGameEventsReachAppsFlyerAndFirebase() throws Exception {
        // start_time is the current hour in Tokyo with no leading zero, for example 9 rather than
        // 09.
        SimpleDateFormat hour = new SimpleDateFormat("H");
        hour.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String tokyoHour = hour.format(new Date());

        activity = host.launch();
        assertEquals("start {start_count=1, start_time=" + tokyoHour + "}", lastLog("AppsFlyer"));
        assertEquals("start {start_count=1, start_time=" + tokyoHour + "}", lastLog("FirebaseAnalytics"));
        // Restarting the same activity counts as a second start, so start_count goes from 1 to 2.
        host.controller.pause().stop().restart();
        assertEquals("start {start_count=2, start_time=" + tokyoHour + "}", lastLog("FirebaseAnalytics"));

        // An event tap is the event name followed by key,value pairs; here step,3 becomes the
        // parameter map {step=3}.
        host.tap("app-api://eventLog,tutorial_end,step,3");
        assertEquals("tutorial_end {step=3}", lastLog("AppsFlyer"));
        assertEquals("tutorial_end {step=3}", lastLog("FirebaseAnalytics"));
    }
}
