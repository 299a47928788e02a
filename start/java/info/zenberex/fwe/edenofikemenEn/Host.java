package info.zenberex.fwe.edenofikemenEn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: what the device, the Play Store and a real WebView would do.
 * It binds the stand-in billing service, runs the game-server stand-in, gives the opening video its surface
 * and media, and calls the WebView callbacks for the pages the app loads and the links the player taps.
 */
public class Host {
    public final GameServer server;
    public final StandInBillingService billing;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    String lastUrl;
    String lastJs;
    AlertDialog lastDialog;

    public Host(File dataDir) throws IOException {
        server = new GameServer(dataDir);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        billing = new StandInBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        // No decoding here: every data source is a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The opening video's surface is created; the video then plays to its end. */
    public void playOpeningVideo(boolean toTheEnd) {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        idle();
        if (toTheEnd) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    public WebView webView() {
        return activity.mainWebView;
    }

    public ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    /** A real WebView's callbacks for the page the app last told it to load. */
    public void loadPage() throws IOException {
        String url = shadowWebView().getLastLoadedUrl();
        activity.webViewClient.onPageStarted(webView(), url, null);
        // Android does not call shouldInterceptRequest for assets accessed via file:///android_asset/ URLs.
        WebResourceResponse response = url.startsWith("file:///android_asset/") ? null
                : activity.webViewClient.shouldInterceptRequest(webView(), request(url));
        if (response != null) {
            try (InputStream in = response.getData()) {
                in.readAllBytes();
            }
        }
        activity.webViewClient.onPageFinished(webView(), url);
        idle();
    }

    /** The player taps a link on the page; returns what the app's client answered. */
    public boolean tap(String url) {
        boolean handled = activity.webViewClient.shouldOverrideUrlLoading(webView(), url);
        idle();
        return handled;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work (AsyncTask, threads), idling the main looper, until the condition holds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitForUrl(String url) {
        waitFor(() -> url.equals(shadowWebView().getLastLoadedUrl()));
    }

    /** Prints what the app showed since the last call: URL loaded (with headers), JavaScript run, dialog. */
    public void report(String step) {
        System.out.println("== " + step);
        String url = shadowWebView().getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) {
            Map<String, String> headers = shadowWebView().getLastAdditionalHttpHeaders();
            System.out.println("   WebView loads " + url + (headers == null ? "" : " with headers " + headers));
            lastUrl = url;
        }
        String js = shadowWebView().getLastEvaluatedJavascript();
        if (js != null && !js.equals(lastJs)) {
            System.out.println("   JavaScript run: " + js);
            lastJs = js;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog) {
            System.out.println("   Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            lastDialog = dialog;
        }
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
