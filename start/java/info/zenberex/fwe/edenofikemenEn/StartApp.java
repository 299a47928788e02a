/*
 * Runs MainActivity once from launch to the game's top page under Robolectric, printing what the
 * app shows after each step through Host.report. A game server runs on a temporary data folder,
 * which must hold the sound files and product list before Host starts it. The steps go in order:
 * video, region page, server choice, wait for the top URL, then load that page.
 */
package info.zenberex.fwe.edenofikemenEn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: MainActivity under Robolectric, with the stand-ins and the game-server stand-in on this machine.
 * Run it with the README's start command; it prints what the app shows at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File data = Files.createTempDirectory("gameserver").toFile();
        new File(data, "sound").mkdirs();
        // Zeroed bytes are enough, since Host never decodes media and gives every source a
        // one-second length.
        Files.write(new File(data, "sound/bgm_title.mp3").toPath(), new byte[2048]);
        Files.write(new File(data, "sound/voice_001.mp3").toPath(), new byte[1024]);
        Files.writeString(new File(data, "productlist.json").toPath(), "{\"gem_100\":\"100\"}");
        Host host = new Host(data);

        host.launch();
        host.report("MainActivity created; the opening video plays");
        host.playOpeningVideo(true);
        host.report("the opening video ended");
        host.loadPage();
        host.report("the region page finished loading");

        host.tap("app-api://server_select,EN," + host.server.host());
        host.report("the player chose the EN server at " + host.server.host());
        host.waitForUrl(AppConst.getCurrentHost() + AppConst.URL_TOP);
        host.report("the sound sync ended; files in the app: " + String.join(", ", host.activity.fileList()));
        host.loadPage();
        host.report("the top page finished loading; the app now sends the social id "
                + host.activity.webViewClient.headers.get(AppConst.SOCIAL_ID_KEY));
        host.controller.pause().stop().destroy();
        host.server.server.close();
    }
}
