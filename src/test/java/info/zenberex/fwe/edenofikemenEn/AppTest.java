package info.zenberex.fwe.edenofikemenEn;

import android.content.SharedPreferences;

import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mockwebserver3.RecordedRequest;

/** Runs MainActivity with the host's part: game-server stand-in on loopback with two sound files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Host host;
    MainActivity activity;
    File sound;

    @Before
    public void setUpHost() throws Exception {
        File data = tmp.newFolder("data");
        sound = new File(data, "sound");
        sound.mkdirs();
        serverFile("bgm_title.mp3", "bgm");
        serverFile("voice_001.mp3", "voice");
        // Maps each store product id to the value the page receives with that product's price in
        // setPrice.
        Files.writeString(new File(data, "productlist.json").toPath(), "{\"gem_100\":\"100\",\"gem_500\":\"500\"}");
        host = new Host(data);
    }

    @After
    public void closeServer() {
        // Tapjoy reachability is static, so it is reset after every test; otherwise a test that
        // turned it off would affect the next one.
        host.server.server.close();
        Tapjoy.setReachable(true);
    }

    void serverFile(String name, String content) throws IOException {
        Files.writeString(new File(sound, name).toPath(), content);
    }

    String url(String path) {
        return "https://" + host.server.host() + "/" + path;
    }

    SharedPreferences prefs() {
        // Mode 0 is private mode; this is the preferences file where the app keeps the social id,
        // server and backups.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", 0);
    }

    /** A saved server, as a player's earlier session left it. */
    void saveServer() {
        // commit writes at once, so a launch straight after this sees the saved server and region.
        prefs().edit().putString("SELECTED_HOST", url("")).putString("SELECTED_REGION", "EN").commit();
    }

    /** A first session: opening video, region page, the EN server, sound sync, the top page. */
    void startGame() throws IOException {
        activity = host.launch();
        host.playOpeningVideo(true);
        host.loadPage();
        host.tap("app-api://server_select,EN," + host.server.host());
        host.waitForUrl(url(AppConst.URL_TOP));
        host.loadPage();
    }

    String lastUrl() {
        return host.shadowWebView().getLastLoadedUrl();
    }

    String lastJs() {
        return host.shadowWebView().getLastEvaluatedJavascript();
    }

    /** The requests the game server has had since the last call. */
    List<RecordedRequest> requests() throws InterruptedException {
        List<RecordedRequest> list = new ArrayList<>();
        // A zero timeout returns null as soon as the queue is empty, so this drains what is queued
        // without waiting; calling it before a step discards the older requests.
        for (RecordedRequest r; (r = host.server.server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            list.add(r);
        }
        return list;
    }

    String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns null when the tag has no log lines yet.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }
}
