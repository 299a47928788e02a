/*
 * Covers choosing a region and starting the game: saving the server and locale, region-specific ad
 * ids and push topics, and syncing sound files with the server, including later changes and a file
 * the server does not send.
 */
package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;


public class RegionAndGameStartTest extends AppTest {

    @Test
    public void regionChoiceSavesServerAndStartsTheGame() throws Exception {
        activity = host.launch();
        host.playOpeningVideo(true);
        host.loadPage();
        // The region page is set up by running init with the default region EN.
        assertEquals("javascript:init('EN');", lastUrl());

        assertTrue(host.tap("app-api://server_select,EN," + host.server.host()));
        host.waitForUrl(url(AppConst.URL_TOP));

        // The chosen server is saved as its https root URL, ending in a slash.
        assertEquals(url(""), AppConst.getCurrentHost());
        assertEquals("EN", AppConst.getLocale());
        assertTrue(lastLog("FirebaseMessaging").contains("region_EN"));
        assertEquals("EN_CurrencyShop", AppConst.AD_PLACE_SHOP);
        assertEquals("YOUR_ADMOB_UNIT_ID_HP_EN", AppConst.ADMOB_UNIT_ID_HP);
        assertEquals("gl", host.shadowWebView().getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));
        // Both sound files were downloaded into internal storage during the start.
        assertEquals("bgm", read("bgm_title.mp3"));
        assertEquals("voice", read("voice_001.mp3"));

        // Without a region and a host the tap is not handled, and the region page is loaded again.
        assertFalse(host.tap("app-api://server_select"));
        assertEquals(StartTest.REGION_PAGE, lastUrl());
        activity.BrowserTop();
        assertFalse(host.tap("app-api://server_select,list"));
        assertEquals(StartTest.REGION_PAGE, lastUrl());

        // Switching to FR moves the push topic from region_EN to region_FR and changes the ad
        // placements to their FR names.
        host.tap("app-api://server_select,FR," + host.server.host());
        assertTrue(lastLog("FirebaseMessaging").contains("region_FR"));
        assertFalse(lastLog("FirebaseMessaging").contains("region_EN"));
        assertEquals("FR", AppConst.getLocale());
        assertEquals("FR_InsufficientHp", AppConst.AD_PLACE_HP);
    }

    @Test
    public void laterSyncDeletesGoneAndChangedFilesAndFetchesOnlyNewOnes() throws Exception {
        startGame();
        File bgm = new File(sound, "bgm_title.mp3");
        serverFile("bgm_title.mp3", "bgm v2");
        // The server copy gets new content and a modification time 60 seconds later.
        bgm.setLastModified(bgm.lastModified() + 60000);
        new File(sound, "voice_001.mp3").delete();
        serverFile("voice_002.mp3", "voice 2");
        requests();

        // Loading a blank page first means the top URL seen next can only come from this
        // GameStart.
        activity.mainWebView.loadUrl("about:blank");
        activity.GameStart();
        host.waitForUrl(url(AppConst.URL_TOP));

        String[] files = activity.fileList();
        Arrays.sort(files);
        // voice_001.mp3, now gone from the server, is deleted; only the changed file and the new
        // file are fetched.
        assertArrayEquals(new String[] {"bgm_title.mp3", "voice_002.mp3"}, files);
        assertEquals("bgm v2", read("bgm_title.mp3"));
        List<String> fetched = requests().stream().map(r -> r.getUrl().encodedPath())
                .filter(p -> p.startsWith("/sound/")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("/sound/bgm_title.mp3", "/sound/voice_002.mp3"), fetched);
    }

    @Test
    public void fileTheServerDoesNotSendIsNotRecordedAsDownloaded() throws Exception {
        new File(sound, "voice_002.mp3").mkdir(); // listed, but answered 404
        startGame();
        // A file the server answered with an error is not recorded in the saved list of downloaded
        // sounds.
        assertFalse(prefs().getString("SOUNDFILE_BACKUP", "").contains("voice_002.mp3"));
    }

    String read(String name) throws IOException {
        // Reads a file from the app's internal files folder, where the sync stores sounds.
        return Files.readString(activity.getFileStreamPath(name).toPath());
    }
}
