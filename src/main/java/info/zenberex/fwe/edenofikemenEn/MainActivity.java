/*
 * Runs a game whose screens are web pages in a WebView, and backs those pages with native sound,
 * billing, ads and analytics. Startup plays an opening video. It then loads a bundled
 * region-selection page, or it starts the game: the ad and tracking SDKs are set up, sound data is
 * downloaded, and either a pending purchase is resent or the server's top page is loaded. Page
 * scripts call back through a JavaScript interface, and native code answers by running JavaScript
 * in the page. The header map, the cookie map held by webViewClient and the "user_pref"
 * preferences are shared by the WebView client, the JS bridge and the native HTTP requests made
 * here. A purchase moves through StartPayment, setupBilling, the inventory or purchase listener,
 * SavePayment and PaymentServerCheck, in that order.
 */
package info.zenberex.fwe.edenofikemenEn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.edenofikemenEn.util.IabHelper;
import info.zenberex.fwe.edenofikemenEn.util.IabResult;
import info.zenberex.fwe.edenofikemenEn.util.Inventory;
import info.zenberex.fwe.edenofikemenEn.util.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Tapjoy placement and AdMob rewarded-video listener interfaces, so the activity
 * itself receives both SDKs' callbacks. Most of those callbacks only log. A few of them pause or
 * resume sound, or reset current_admMovie.
 */
public class MainActivity extends Activity implements TJPlacementListener,RewardedVideoAdListener {

    /**
     * Replaced in onCreate by the saved preference value, or by null when none is saved.
     * SaveHeaderData only captures the server header while this is null, so the first value
     * received is kept from then on. It is also used as the Tapjoy user ID, and its last five
     * characters go into the purchase payload in requestBilling.
     */
    String social_id = "";

    public WebView mainWebView = null;
    /**
     * Created together with the activity, so onCreate can hand it the header map and the context
     * before it is attached to the WebView.
     */
    public FweWebViewClient webViewClient = new FweWebViewClient();
    private HttpURLConnection mConn = null;

    /** オープニング動画 */
    private MediaPlayer mediaPlayer;
    /**
     * Holder of the surface the opening video is drawn on. The video starts only once this holder
     * reports that the surface exists.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;

    /** BGM再生 */
    MediaPlayer BGMPlayer;
    /**
     * True only after PauseSound paused a playing BGM. ResumeSound restarts the player only when
     * this is set, and StopBGM also treats a paused player as one to stop.
     */
    boolean pauseBGM;
    /**
     * File name of the BGM now playing, or "" when none is playing. BGMControll uses it to ignore
     * a repeated play request for the same file.
     */
    String nowBGM = "";

    /** Voice再生 */
    MediaPlayer VoicePlayer;
    /**
     * Same role as pauseBGM, applied to the voice player.
     */
    boolean pauseVoice;
    /**
     * File name of the voice clip now playing. The completion listener resets it to "", so the
     * same clip can be played again once it has finished.
     */
    String nowVoice = "";

    /**
     * Built on the thread that constructs the activity, which is the main thread. Background
     * threads post their WebView and loading-view work through it.
     */
    final Handler handler = new Handler();

    /** リワード動画判別用 */
    private RewardedVideoAd admMovie;
    /**
     * Holds a "<locale>_<type>" placement key once loadRewardedVideoAd has requested a video for
     * it. It is reset to "" after a close, a reward or a failed load, and also right after each
     * load request in TapjoyGetPlacement.
     */
    String current_admMovie = "";//利用可能になった動画
    /**
     * Read in onRewardedVideoAdLoaded, where the locale, an underscore and this value are compared
     * against current_admMovie to decide whether the page is told to show its ad button.
     */
    String current_placement = "";//利用対象になっている動画

    /** Admob報酬用イベントID */
    String gameEventid;

    /** 課金 */
    //InAppBillingService の便宜上のラッパーを取得します
    IInAppBillingService mService;
    /**
     * Preferences key for the JSON backup of a purchase that is still waiting for server
     * confirmation. The backup is written before the server call and removed only after the server
     * answers with status 200.
     */
    private static final String PAYMENT_BACKUP = "PAYMENT_BACKUP";
    /**
     * Created lazily by setupBilling and set to null in onDestroy. The asynchronous billing
     * listeners check for null, so a callback that arrives after destruction stops at once.
     */
    private IabHelper mBillingHelper;
    /**
     * Set by StartPayment before billing starts, and read later by the listeners and by
     * SavePayment. A second StartPayment made before those callbacks arrive replaces the IDs they
     * will see.
     */
    String PAYMENT_ID;
    String PRODUCT_ID;
    /**
     * Guards the one-time Tapjoy and AppsFlyer setup in GameStart. Later GameStart calls only
     * request placements again.
     */
    boolean SDKConnected = false;

    /**
     * The "user_pref" store. It holds the social ID, the default user agent and the payment
     * backup.
     */
    private SharedPreferences pref;

    /**
     * ヘッダー送信用HashMap
     * 全リクエストで毎回自身を送信
     * ここに定義されているやつを全部送りつける
     */
    private HashMap<String, String> extraHeaders;

    /**
     * Blocks for 1.5 s, inflates the layout and binds the billing service. It then builds the
     * request headers, configures cookies and the WebView, records the default user agent and
     * starts the opening video. The game page itself is loaded later, from DidEndVideo.
     */
    @Override
            protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sleeps on the calling thread for 1500 ms before the layout is set. An interrupt only
        // ends the wait early.
        try{
            Thread.sleep(1500);
        } catch(InterruptedException e){
        }

        // The theme is applied before setContentView so that the layout is inflated with AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // 初期化
        AppConst.init(this);

        // Binds the Play billing service by its action and package. mService is filled in
        // asynchronously by mServiceConn, so the getSkuDetails and consumePurchase calls further
        // down rely on that connection having completed.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent,  mServiceConn, BIND_AUTO_CREATE);


        pref = getSharedPreferences("user_pref", MODE_PRIVATE);

        extraHeaders = new HashMap<String, String>();
        // These headers go with every WebView load made through extraHeaders and with the native
        // requests. The version code is 0 when the package lookup fails.
        extraHeaders.put(AppConst.PLATFORM_KEY, AppConst.PLATFORM_TYPE);
        extraHeaders.put(AppConst.VERSION_CODE_KEY, String.valueOf(getVersionCode(this)));

        /** 保存済みのソーシャルIDがあればヘッダーに付与 */
        social_id = pref.getString("X-Open-Social-Id", null);
        // A null social_id (nothing saved yet) lets SaveHeaderData pick up the ID from the first
        // response that carries it.
        if( social_id != null ) {
            extraHeaders.put("X-Open-Social-Id", social_id);
        }

        //FweWebViewClient内でヘッダー値を使いたいので渡しておく
        webViewClient.headers = extraHeaders;
        // The client gets the same map instance, not a copy, so later changes to extraHeaders are
        // visible to it as well.
        webViewClient.context = MainActivity.this;

        mainWebView = findViewById(R.id.mainWebView);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        // Third-party cookies are enabled per WebView, so this call needs mainWebView to have been
        // looked up first.
        cookieManager.setAcceptThirdPartyCookies(mainWebView, true);
        cookieManager.setAcceptFileSchemeCookies(true);
        // Writes the cookie settings to persistent storage straight away.
        cookieManager.flush();

        mainWebView.setWebViewClient(webViewClient);
        mainWebView.getSettings().setAppCacheEnabled(true);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebView.getSettings().setDomStorageEnabled(true);

        JavaScriptInterface jsi = new JavaScriptInterface(this, mainWebView, extraHeaders);
        // Exposes the bridge object to page scripts under the name "android". It shares the same
        // header map.
        mainWebView.addJavascriptInterface(jsi, "android");

        // Hides the loading spinner and prepares its animation drawable.
        LoadingView(false);

        //AndroidのUserAgentを保存しておく
        SharedPreferences.Editor editor = pref.edit();
        // A throwaway WebView supplies the default user-agent string. The string is stored so that
        // native HttpURLConnection requests can send the same User-Agent as the WebView.
        WebSettings settings = new WebView(this).getSettings();
        String userAgent = settings.getUserAgentString();
        editor.putString("USER-AGENT", userAgent);
        editor.apply();

        // FirebaseAnalytics
        AppConst.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        /** オープニング動画を表示 */
        ShowOpeningVideo();
    }

    /**
     * Connects the skip button to DidEndVideo and registers the surface callback; playback itself
     * starts in surfaceCreated. The button and the fade view are found by resource name through
     * getIdentifier.
     */
    void ShowOpeningVideo() {
        Button skipBtn = findViewById( getResources().getIdentifier("videoSkipButton", "id", getPackageName()) );

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DidEndVideo();
            }
        });

        surfaceView = this.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(OpeningMovieCallback);
    }

    /**
     * Ties the opening video's MediaPlayer to the life of the drawing surface. The player is
     * created and started when the surface appears, and released when the surface goes away.
     */
    private final SurfaceHolder.Callback OpeningMovieCallback =
            new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The player draws into this surface, so it is released and cleared together
                    // with the surface.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // MediaPlayer.create returns a player that is already prepared, so start()
                        // can follow without a prepare() call.
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.opening);
                        mediaPlayer.setDisplay(holder);

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                DidEndVideo();
                            }
                        });

                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                // Returning true marks the error as handled. MediaPlayer then does
                                // not also call the completion listener, so DidEndVideo runs once
                                // for this error.
                                DidEndVideo();
                                return true;
                            }
                        });

                        mediaPlayer.start();
                        ImageView fadeView = findViewById(getResources().getIdentifier("videoFadeView", "id", getPackageName()));
                        // Fades the overlay from opaque to transparent over 1000 ms, starting
                        // after 500 ms. setFillAfter keeps it transparent so the video shows
                        // through.
                        AlphaAnimation anim = new AlphaAnimation( 1f, 0.0f);
                        anim.setStartOffset(500);
                        anim.setDuration(1000);
                        anim.setFillAfter(true);
                        fadeView.startAnimation(anim);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch(IllegalStateException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {
                }

            };

    /**
     * Reached from the skip button, from video completion or from a video error. It hides the skip
     * button and stops playback. It then either starts the game, when a host is already chosen, or
     * loads the region page. Finally it fades the overlay back in and hides the video views.
     */
    void DidEndVideo() {
        Button skipBtn = findViewById( getResources().getIdentifier("videoSkipButton", "id", getPackageName()) );
        skipBtn.setVisibility(View.GONE);

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // A stored host choice means the region was already selected. Without one, the bundled
        // page asks the user to pick a region first.
        if( AppConst.isSelectedHost() ) {
            GameStart();
        } else {
            SelectRegion();
        }

        final ImageView fadeView = findViewById( getResources().getIdentifier("videoFadeView", "id", getPackageName()) );
        // Fades the overlay in from 0 to 1 over 1000 ms. With fillAfter false the view would snap
        // back when the animation ends, but onAnimationEnd sets it to GONE.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f );
        anim.setDuration(1000);
        anim.setFillAfter(false);
        fadeView.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Defers hiding the views to the handler, so they change after the animation
                // callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SurfaceView movieView = findViewById(R.id.surfaceView);
                        movieView.setVisibility(View.GONE);
                        fadeView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Sets the page locale on every call. On the first call only, it connects Tapjoy and sets up
     * AppsFlyer. It then initializes AdMob, takes the rewarded-video instance and downloads sound
     * data from the current host. When the download finishes, either a pending payment is resent
     * or the top page is loaded.
     */
    void GameStart() {
        /**
         * 表示するhtmlの言語ロケール設定(これは初回に)
         */
        AppConst.initLocale();

        /**
         * TapjoySDK初期化
         */
        if( !SDKConnected ) {
            // The flag is set before connecting, so a repeated GameStart made while the connection
            // is still pending does not connect again.
            SDKConnected = true;
            connectToTapjoy();

            /**
             * AppsFlyer 初期化
             */
            AppsFlyerLib.getInstance().setCollectIMEI(false);

            String android_id = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
            AppConst.showLog( "androidId:" + android_id);

            AppsFlyerLib.getInstance().setAndroidIdData(android_id);

            // Only logs attribution data and errors. Nothing in this class reads the values.
            AppsFlyerConversionListener conversionDataListener =
                    new AppsFlyerConversionListener() {
                        @Override
                        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                            for (String attrName : conversionData.keySet()) {
                                AppConst.showLog("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                            }
                        }

                        @Override
                        public void onInstallConversionFailure(String errorMessage) {
                            AppConst.showLog("[AppsFlyer] error getting conversion data: " + errorMessage);
                        }

                        @Override
                        public void onAppOpenAttribution(Map<String, String> conversionData) {
                            for (String attrName : conversionData.keySet()) {
                                AppConst.showLog("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                            }
                        }

                        @Override
                        public void onAttributionFailure(String errorMessage) {
                            AppConst.showLog("[AppsFlyer] error onAttributionFailure : " + errorMessage);
                        }
                    };

            // init registers the key and the listener; startTracking then begins session tracking
            // for the application.
            AppsFlyerLib.getInstance().init(AppConst.APPFLYER_DEV_KEY, conversionDataListener, getApplicationContext());

            AppsFlyerLib.getInstance().startTracking(this.getApplication(), AppConst.APPFLYER_DEV_KEY);
        } else {
            // Tapjoy was set up by an earlier call, so only placement and video requests are
            // repeated here. TapjoyGetPlacement itself checks that Tapjoy is connected.
            TapjoyGetPlacement();
        }

        /**
         * AdMob初期化
         */
        MobileAds.initialize(getApplicationContext(), AppConst.ADMOB_APP_ID);

        // One rewarded-video instance for this activity, with the activity as its listener. Until
        // this line runs, admMovie is null, which the lifecycle methods check for.
        admMovie = MobileAds.getRewardedVideoAdInstance(this);
        admMovie.setRewardedVideoAdListener(this);

        /**
         * ダウンロード開始
         */
        HTTPFileDownload mHttpDownloader = new HTTPFileDownload(this);
        // Both download outcomes lead to the same step. A saved payment backup takes priority over
        // the top page. For example, with a backup present, ResumePayment returns true and sends
        // it, and PaymentServerCheck later loads either the purchase-finish page or the top page
        // itself.
        mHttpDownloader.setOnCallBack(new HTTPFileDownload.CallBackTask(){
            /** 非同期処理終了後に呼ばれる */
            @Override
            public void CallBack(Boolean result) {
                super.CallBack(result);
                AppConst.showLog( "HTTPFileDownload : 非同期処理が終了しました。" );
                if( result ) {
                    AppConst.showLog( "サウンド読み込み成功" );

                    if (!ResumePayment() ) {
                        BrowserTop();
                    }
                } else {
                    AppConst.showLog( "サウンド読み込み失敗" );

                    if (!ResumePayment() ) {
                        BrowserTop();
                    }
                }
            }
        }, extraHeaders);
        mHttpDownloader.execute(AppConst.getCurrentHost());
    }

    /**
     * Loads the bundled region page from the app's assets, with no extra headers.
     */
    void SelectRegion(){
        if( mainWebView != null ) {
            String url = "file:///android_asset/" + "html/" + "select_region" + ".html";
            mainWebView.loadUrl(url);
        }
    }

    /** Cookie管理 */
    CookieManager cookieManager;

    /** FirebaseAnalytics */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * api叩くべきページを調べる
     * @param url
     * @param isDownload
     * @return
     */
    boolean IsCheckPage( String url, boolean isDownload ) {
        // Decides which URLs count as pages to process. Any URL outside the current host gives
        // false, but the host check is skipped when no host is set. For a non-download, a .js file
        // under /game/, /tapjoy/ or /admob/ gives true. Otherwise /assets/ paths and .png, .jpg,
        // .js or .css files give false, and everything else gives true. For example,
        // "<host>game/a.js" gives true when isDownload is false and false when it is true, and
        // "<host>game/top/index" gives true.
        String host = AppConst.getCurrentHost();
        if( host != null ) {
            //url先とviewWebclient内のhostが違うなら
            if( !url.contains(host) ) {
                return false;
            }
        }

        // The special .js paths are checked before the general .js rule, because that later rule
        // would return false for them.
        if( !isDownload ) {
            // jsなら
            if (url.endsWith(".js")) {
                //特殊ファイルはチェック対象
                if (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/") ) {
                    return true;
                }
            }
        }

        // Only paths that fall through both earlier checks reach these suffix tests.
        if( url.contains("/assets/") ) {
            return false;
        } else if( url.endsWith(".png") ) {
            return false;
        } else if( url.endsWith(".jpg") ) {
            return false;
        } else if( url.endsWith(".js") ) {
            return false;
        } else if( url.endsWith(".css") ) {
            return false;
        }

        return true;
    }

    /**
     * ヘッダー情報保持
     * @param map
     */
    public void SaveHeaderData(Map<String, List<String>> map) {
        // Takes response header fields and stores each Set-Cookie entry in webViewClient's cookie
        // map, creating the map on first use. It also saves the social ID header the first time
        // one appears. A later cookie with the same name overwrites the earlier one.
        AppConst.showLog("ヘッダー: " + map);

        boolean check = map.containsKey("Set-Cookie");

        if( check ) {
            List<String> data = map.get("Set-Cookie");

            if( data != null ) {
                if( webViewClient.cookies == null ) {
                    webViewClient.cookies = new HashMap<String, String>();
                }
            }

            for( String value : data ) {
                // Keeps only the part before the first ";" and splits it at the first "=". For
                // example, "sid=a=b; Path=/" stores the key sid with the value "a=b".
                String tmp[] = value.split(";")[0].split("=", 2);
                webViewClient.cookies.put(tmp[0], tmp[1]);
            }

        }

        //2回目以降は処理しない
        if( social_id == null ) {
            // Runs only while no social ID is known. The first value of the header is persisted,
            // so the next onCreate loads it into extraHeaders; the header map is not updated here.
            check = map.containsKey("X-Open-Social-Id");
            if( check ) {
                social_id = map.get("X-Open-Social-Id").get(0).toString();

                SharedPreferences.Editor editor = getSharedPreferences("user_pref", MODE_PRIVATE).edit();
                editor.putString("X-Open-Social-Id", social_id );
                editor.apply();
            }
        }
    }

    /**
     * Cookie用
     */
    public String GetSavedCookie() {
        // Joins the stored cookies into one header value. For example, {sid=abc, lang=en} becomes
        // "sid=abc;lang=en;", and the order follows HashMap iteration.
        StringBuilder cookie = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = webViewClient.cookies.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            cookie.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }

        AppConst.showLog("Cookie読出 : " + cookie.toString() );

        return cookie.toString();
    }

    public void BrowserTop() {
        if( mainWebView != null ) {
            // Appends the path straight onto the host string, so "<host>" + "game/top/index"
            // yields the game's top page. The extra headers go with the load.
            String url = AppConst.getCurrentHost() + "game/top/index";
            mainWebView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Reads the integer versionCode of this package. It logs the error and returns 0 when the
     * package lookup fails.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppConst.showError(e.toString());
        }

        return versionCode;
    }

    @Override
    protected void onStart() {
        // Keeps Tapjoy's session in step with the activity and sends a launch event on every
        // start.
        super.onStart();
        Tapjoy.onActivityStart(this);
        /** GoogleAnalitics */
        AppConst.SendLaunchEvent(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    @Override
    protected void onPause() {
        // admMovie stays null until GameStart has run. PauseSound records what it paused, so
        // onResume restarts only those players.
        super.onPause();

        if(admMovie != null)
            admMovie.pause(this);

        PauseSound();
    }

    @Override
    protected void onResume() {
        // Undoes onPause: the rewarded video resumes, and any sound paused by PauseSound starts
        // again.
        super.onResume();

        if(admMovie != null)
            admMovie.resume(this);

        ResumeSound();
    }

    @Override
    protected void onDestroy() {
        // Setting mBillingHelper to null after dispose makes late billing callbacks return early.
        // The service connection is always non-null here, so the unbind always runs.
        super.onDestroy();

        if( mainWebView != null )
            mainWebView.destroy();

        if (mBillingHelper != null) {
            mBillingHelper.dispose();
        }
        mBillingHelper = null;

        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }

        // 地域選択のみで終了した場合は未生成
        if (admMovie != null)
            admMovie.destroy(this);
        // Stops and releases each player that is playing or paused.
        StopBGM();
        StopVoice();
    }

    /**
     * Passes the purchase-flow result (request code 11000 from requestBilling) to IabHelper first.
     * Only results that the helper does not handle go on to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** ちゃんとActivityの値を返すおまじない */
        if( !mBillingHelper.handleActivityResult(requestCode, resultCode, data) ) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tapjoy's purchase and reward callbacks bring this activity forward with SINGLE_TOP and
     * CLEAR_TOP, which delivers the intent here. Only the default handling runs, so getIntent()
     * still returns the original intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * "play" starts the named file from internal storage on a looping player, replacing any other
     * BGM; "stop" stops it. Any other type does nothing. When the file is missing, a download from
     * the current host starts, and the call is retried once the file exists.
     */
    public void BGMControll( String type, String filename ) {
        if( type.equals("play") ) {
            // A repeat request for the current track is ignored: playing "bgm01" while nowBGM is
            // "bgm01" changes nothing. The check comes before the null check, so a null name still
            // stops the current BGM before the error is logged.
            if( nowBGM.equals( filename ) ) {
                return;
            }

            StopBGM();

            if( filename == null ) {
                AppConst.showError( "エラー：ファイル名がない" );
                return;
            }

            try {
                FileInputStream fis = openFileInput(filename);
                BGMPlayer = new MediaPlayer();
                // The player keeps its own reference to the descriptor, so closing the stream
                // right after setDataSource does not cut off playback.
                BGMPlayer.setDataSource(fis.getFD());
                fis.close();

                // While this activity is in front, the hardware volume keys adjust the music
                // stream, which is the stream both players use.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                BGMPlayer.setLooping(true);
                BGMPlayer.prepare();
                BGMPlayer.start();
                // nowBGM and pauseBGM are set only after start() succeeds. A failed prepare leaves
                // them unchanged and is reported in the IOException branch.
                nowBGM = filename;
                pauseBGM = false;

                BGMPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppConst.showLog("再生終了");
                    }
                });

            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
                BGMPlayer = null;

                // Downloads the sound data from the current host. After a successful download, the
                // same play request is repeated if the file now exists. If the file is still
                // missing, nothing further happens.
                HTTPFileDownload mHttpFileDownload = new HTTPFileDownload(this);
                mHttpFileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask(){
                    /** 非同期処理終了後に呼ばれる */
                    @Override
                    public void CallBack(Boolean result) {
                        super.CallBack(result);
                        AppConst.showLog( "HTTPFileDownload : 非同期処理が終了しました。" );
                        if( result ) {
                            AppConst.showLog( "サウンド読み込み成功" );
                            File file = getFileStreamPath(filename);
                            if( file.exists() ){
                                BGMControll( type, filename );
                            }
                        } else {
                            AppConst.showLog( "サウンド読み込み失敗" );
                        }
                    }
                }, extraHeaders);
                mHttpFileDownload.execute(AppConst.getCurrentHost());

            } catch (IOException e) {
                AppConst.showError("BGM再生エラー");
                e.printStackTrace();
            }

        } else if( type.equals("stop") ) {
            StopBGM();
        }
    }

    public void SetBGMVolume( float volume ) {
        //AudioManagerを生成＆最大音量を取得(STREAM_MUSIC =音楽再生に使うオーディオストリーム)
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Maps a fraction from 0 to 1 onto the stream's volume steps. For example, with 15 steps,
        // 0.5 gives Math.round(7.5) = 8. FLAG_SHOW_UI shows the system volume slider. The
        // resulting level is then reported back to the page.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        //操作した音量を設定して音量コントローラを表示
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(maxVolume * volume), AudioManager.FLAG_SHOW_UI);

        SendBGMVolume();
    }

    /**
     *  音量をjavascriptへ通知
     */
    public void SendBGMVolume() {
        //AudioManagerを生成＆現在の音量と最大音量を取得(STREAM_MUSIC =音楽再生に使うオーディオストリーム)
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sends the current music volume to the page as a fraction of the maximum. The float cast
        // avoids integer division: 8 of 15 steps gives about 0.533, where integer division would
        // give 0.
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //javascriptにわたす
        float volume = (float)currentVolume/maxVolume;
        String js = "javascript:bgmFnc.volume("+volume+")";
        mainWebView.loadUrl(js, null );
    }

    /**
     * Acts only when a player exists and is playing or was paused by PauseSound. Otherwise the
     * player and nowBGM are left as they are.
     */
    private void StopBGM () {
        if (BGMPlayer != null && (BGMPlayer.isPlaying() || pauseBGM)) {
            BGMPlayer.stop();
            BGMPlayer.reset();
            BGMPlayer.release();
            BGMPlayer = null;
            nowBGM = "";
            pauseBGM = false;
        }
    }

    /**
     * Same flow as BGMControll, but the clip plays once. A repeat request for the same file is
     * ignored only while that clip is still current. After completion, nowVoice is "", so the same
     * clip can play again.
     */
    public void VoiceControll( String type, String filename ) {
        if( type.equals("play") ) {
            if( nowVoice.equals( filename ) ) {
                return;
            }

            StopVoice();

            if( filename == null ) {
                AppConst.showError( "エラー：ファイル名がない" );
                return;
            }

            try {
                FileInputStream fis = openFileInput(filename);
                VoicePlayer = new MediaPlayer();
                VoicePlayer.setDataSource(fis.getFD());
                fis.close();

                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                VoicePlayer.setLooping(false);
                VoicePlayer.prepare();
                VoicePlayer.start();
                nowVoice = filename;
                pauseVoice = false;

                VoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppConst.showLog("再生終了");
                        // Releases the finished clip and clears its state. StopVoice and
                        // PauseSound then skip it, because VoicePlayer is null.
                        mp.release();
                        VoicePlayer = null;
                        nowVoice = "";
                    }
                });

            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
                VoicePlayer = null;
                HTTPFileDownload mHttpFileDownload = new HTTPFileDownload(MainActivity.this);
                mHttpFileDownload.setOnCallBack(new HTTPFileDownload.CallBackTask(){
                    /** 非同期処理終了後に呼ばれる */
                    @Override
                    public void CallBack(Boolean result) {
                        super.CallBack(result);
                        AppConst.showLog( "HTTPFileDownload : 非同期処理が終了しました。" );
                        if( result ) {
                            AppConst.showLog( "サウンド読み込み成功" );

                            File file = getFileStreamPath(filename);
                            if( file.exists() ){
                                VoiceControll( type, filename );
                            }
                        } else {
                            AppConst.showLog( "サウンド読み込み失敗" );
                        }
                    }
                }, extraHeaders);
                mHttpFileDownload.execute(AppConst.getCurrentHost());
            } catch (IOException e) {
                AppConst.showError("Voice再生エラー");
                e.printStackTrace();
            }
        } else if( type.equals("stop") ) {
            StopVoice();
        }
    }

    private void StopVoice () {
        // Same condition as StopBGM: only a voice player that is playing or was paused by
        // PauseSound is stopped and released.
        if (VoicePlayer != null && (VoicePlayer.isPlaying() || pauseVoice)) {
            VoicePlayer.stop();
            VoicePlayer.reset();
            VoicePlayer.release();
            VoicePlayer = null;
            nowVoice = "";
            pauseVoice = false;
        }
    }

    /** 音楽を一時停止 */
    private void PauseSound() {
        // Pauses only the players that are actually playing and flags them. It is used by onPause
        // and when a rewarded video starts.
        if( (BGMPlayer != null) && (BGMPlayer.isPlaying()) ) {
            BGMPlayer.pause();
            pauseBGM = true;
        }

        if( (VoicePlayer != null) && (VoicePlayer.isPlaying()) ) {
            VoicePlayer.pause();
            pauseVoice = true;
        }
    }

    /**
     * Restarts only the players that PauseSound flagged, then clears the flags. A second call,
     * such as onRewarded followed by onRewardedVideoAdClosed, therefore does nothing.
     */
    private void ResumeSound() {
        if( (BGMPlayer != null) && (pauseBGM) ) {
            BGMPlayer.start();
            pauseBGM = false;
        }

        if( (VoicePlayer != null) && (pauseVoice) ) {
            VoicePlayer.start();
            pauseVoice = false;
        }
    }

    /**
     * 購入処理スタート
     * @param gem gemNum:PRODUCT_ID
     * @param placement placement:PAYMENT_ID
     */
    public void StartPayment( String gem, String placement ) {
        // Stores the product and payment IDs that the later billing callbacks read, then begins
        // billing. Every call queries the inventory again.
        AppConst.showLog( "購入処理スタート" + " product_id: " + gem + " ,  payment_id: " + placement );
        PRODUCT_ID = gem;
        PAYMENT_ID = placement;
        setupBilling();
    }

    /**
     * 課金ヘルパーのセットアップと購入済みアイテムの取得
     */
    private void setupBilling() {
        // The first call creates the helper with the public key and runs an asynchronous setup,
        // which queries the inventory if it succeeds. A failed setup is only logged, and the
        // helper object is kept, so later calls take the else branch and query the inventory
        // directly.
        if (mBillingHelper == null) {
            String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            mBillingHelper = new IabHelper(this, publicKey);
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    AppConst.showLog( "セットアップ完了" );
                    if (!result.isSuccess()) {
                        AppConst.showLog( "セットアップ失敗" );
                    } else {

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mBillingHelper == null) {
                            return;
                        }

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        AppConst.showLog( "セットアップ成功。購入済みアイテムを取得する" );
                        // QueryInventoryを叩く
                        mBillingHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            });
        } else {
            // QueryInventoryを叩く
            mBillingHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    /**
     * If the requested product is already owned, it is backed up and sent to the server instead of
     * being bought again. If not, the purchase flow starts with request code 11000. A failed query
     * is only logged.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,  Inventory inventory) {
            AppConst.showLog( "購入済みアイテムの取得完了" );
            // Have we been disposed of in the meantime? If so, quit.
            if (mBillingHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                AppConst.showLog( "購入済みアイテムの取得失敗" );
                return;
            } else {
                AppConst.showLog( "購入済みアイテムの取得成功" );
                Purchase consumePurchase = inventory.getPurchase(PRODUCT_ID);
                if (consumePurchase != null) {
                    // 商品を購入済みだった場合
                    AppConst.showLog( "商品を購入済みです。" );
                    // The backup is written before the network call. If the app stops during
                    // verification, ResumePayment finds the backup at the next game start and
                    // sends it again.
                    Map paymentData = SavePayment( consumePurchase );
                    PaymentServerCheck( paymentData );
                } else {
                    AppConst.showError( "requestBilling" );
                    requestBilling(11000);
                }
            }
        }
    };

    // 課金用IABヘルパー
    protected void requestBilling(int requestCode) {
        // Starts the store purchase. The payload is PAYMENT_ID followed by the last five
        // characters of social_id. For example, "p12" with an ID ending in "h1234" gives
        // "p12h1234". An IllegalStateException from a flow that is already running is logged, and
        // the request is dropped.
        try {
            String userId = social_id.substring( social_id.length() - 5 );
            String addPayment_id = PAYMENT_ID + userId;
            /**
             * 購入処理
             */
            mBillingHelper.launchPurchaseFlow(this, PRODUCT_ID, requestCode,
                    mPurchaseFinishedListener, addPayment_id);

        } catch (IllegalStateException e) {
            // 既に実行中の購入処理が存在すると
            AppConst.showLog( "例外：購入処理中です。" );
            return;
        }
    }

    /**
     * Maps each product ID from the server to the gem value passed to setPrice. Each
     * CheckProductsPrice call replaces it, and the main-thread runnables posted by that method
     * read it.
     */
    HashMap<String, String> productsDatas;
    /**
     * Shows the spinner, then fetches the product list on a background thread using the shared
     * headers and the stored user agent. The result is parsed as a JSON string-to-string map whose
     * keys are queried from the store. Each store price is pushed to the page, and the spinner is
     * hidden on every outcome. For example, {"gem_100":"100"} with a store price of "0.99" leads
     * to setPrice(100,'0.99').
     */
    public void CheckProductsPrice() {
        LoadingView(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AppConst.getCurrentHost() + "game/manageapi/productlist";

                HttpURLConnection conn = null;
                String str =  "";
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();

                    for (String k : extraHeaders.keySet()) {
                        conn.addRequestProperty(k, extraHeaders.get(k));
                    }
                    // Uses the user agent saved in onCreate, so this request looks like the
                    // WebView's own.
                    conn.addRequestProperty("User-Agent", pref.getString("USER-AGENT", null));

                    conn.connect();

                    // Any status other than 200, or an IOException, leaves str empty. Only the
                    // spinner is then hidden.
                    if( conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        str = ReadHTMLData( in );
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if( conn != null )
                        conn.disconnect();
                }

                if( str.length() > 0 ) {
                    // Jsonファイル変換
                    AppConst.showLog( "FileList: " + str );
                    // 現在取得しているGSON変数を一回消す
                    productsDatas = null;

                    try {
                        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                        productsDatas = new Gson().fromJson(str, type );
                    } catch (JsonSyntaxException e) {
                        AppConst.showLog( "Json Convert Error: JsonSyntaxException" );
                    } catch (JsonParseException e) {
                        AppConst.showLog( "Json Convert Error: JsonParseException" );
                    }

                    if( productsDatas != null ) {
                        ArrayList<String> skuList = new ArrayList<String>();
                        for (String productId : productsDatas.keySet()) {
                            skuList.add(productId);
                        }

                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList( "ITEM_ID_LIST", skuList );

                        try {
                            // Billing API version 3 for "inapp" items. It needs mService, which is
                            // set once the service binding has connected.
                            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            if (skuDetails.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                                // UI表示に必要なスキュー情報を取得する
                                AppConst.showLog( "ストアアイテムの取得成功" );
                                ArrayList<String> responses = skuDetails.getStringArrayList("DETAILS_LIST");
                                for ( String res : responses ) {
                                    JSONObject obj = new JSONObject(res);

                                    final String productId = obj.getString("productId");
                                    final String price = obj.getString("price");

                                    // WebView calls must run on the main thread. productId and
                                    // price are final so the posted runnable can capture them. The
                                    // gem value goes into the script unquoted.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String gem = productsDatas.get(productId);
                                            mainWebView.evaluateJavascript("javascript:setPrice(" + gem + ",'" + price + "');", null);
                                        }
                                    });
                                }
                            }
                        } catch (RemoteException e) {
                            // 情報取得失敗
                            AppConst.showLog( "例外：ストア金額の取得に失敗" );
                        } catch (JSONException e) {
                            // Json関数取得失敗
                            AppConst.showLog( "例外：ストア金額の取得に失敗(Json)" );
                        }

                        // The handler runs posts in order, so the spinner is hidden only after
                        // every setPrice runnable queued above has run.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingView(false);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingView(false);
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingView(false);
                        }
                    });
                }
            }
        }).start();

    }

    //InAppBilling用
    ServiceConnection mServiceConn = new ServiceConnection() {
        // Tracks the bound billing service. mService is set when the service connects and cleared
        // when it disconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 切断されたらサービスの参照を破棄
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            // 接続されたらサービスのインターフェースを取得
            mService = IInAppBillingService.Stub.asInterface(service);
        }

    };

    /**
     * 購入結果を扱う
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                // 購入処理後に呼び出され、購入結果を受け取る
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    // A success whose SKU matches PRODUCT_ID is backed up and sent for server
                    // verification. A failure, such as a cancelled purchase, is only logged, and a
                    // purchase of another SKU is ignored.
                    AppConst.showLog( "購入結果 result:" + result + ", purchase: " + info );

                    // 破棄済みなら終了
                    if (mBillingHelper == null) return;

                    if (result.isFailure()) {
                        // 失敗時
                        AppConst.showLog( "購入失敗" );
                    } else {
                        // 成功時
                        AppConst.showLog( "購入成功" );
                        // アイテムIDをチェック
                        if (info.getSku().equals(PRODUCT_ID)) {
                            //該当のID商品を購入時
                            AppConst.showLog( "PRODUCT_ID： " + PRODUCT_ID );

                            AppConst.showLog( "INAPP_PURCHASE_DATA JSON： " + info.getOriginalJson() );
                            Map paymentData = SavePayment( info );
                            PaymentServerCheck( paymentData );
                        }
                    }
                }
            };

    /**
     * Backup書き出し・取得
     * @param purchase
     * @return
     */
    private Map<String, String> SavePayment( Purchase purchase ) {
        // Packs the purchase into a map and saves it as JSON under PAYMENT_BACKUP, overwriting any
        // earlier backup. The receipt is the original purchase JSON in URL-safe Base64 without
        // line breaks, so it contains "-" and "_" in place of "+" and "/" and has no newlines. The
        // two IDs come from the current fields, not from the purchase.
        String receipt = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        Map paymentData = new HashMap();

        paymentData.put("orderId", purchase.getOrderId() );
        paymentData.put("signature", purchase.getSignature());
        paymentData.put("token", purchase.getToken());
        paymentData.put("receipt", receipt);
        paymentData.put("paymentId", PAYMENT_ID);
        paymentData.put("productId", PRODUCT_ID);

        // mapデータをstringへ
        Gson gson = new Gson();
        String json = gson.toJson(paymentData);

        // Backupへ一回保存
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PAYMENT_BACKUP, json);
        editor.apply();

        return paymentData;
    }

    /**
     * 復帰できるかどうか
     */
    private boolean ResumePayment() {
        // Gson returns null for a null string, so a missing backup gives false. When a backup
        // exists, it is sent again and true is returned; the caller then skips BrowserTop, because
        // PaymentServerCheck loads the next page itself.
        Gson gson = new Gson();
        String json = pref.getString(PAYMENT_BACKUP, null);

        Map paymentData = gson.fromJson(json, Map.class);
        if (paymentData != null) {
            PaymentServerCheck( paymentData );
            return true;
        }
        return false;
    }

    /**
     * Httpリクエストを実行し、データをサーバー側にて確認
     * @param purchaseData
     */
    private void PaymentServerCheck( final Map<String, String> purchaseData ) {

        // Builds a form body without further encoding. For example, receipt "R", signature "S" and
        // payment "p12" give "receipt=R&signature=S&paymentId=p12&status=2".
        final String param =  "receipt=" + purchaseData.get("receipt") +
                                "&signature=" + purchaseData.get("signature") +
                                "&paymentId=" + purchaseData.get("paymentId") +
                                "&status=" + "2";

        final String url = AppConst.getCurrentHost() + "game/shop/callback";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request runs on its own thread, because Android does not allow network
                    // calls on the main thread.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Post通信
                    connection.setRequestMethod("POST");
                    AppConst.showLog("PaymentServerCheck: " + url);
                    AppConst.showLog("Post params: " + param);

                    for (String k : extraHeaders.keySet()) {
                        connection.addRequestProperty(k, extraHeaders.get(k));
                    }

                    // Sends the cookies collected from earlier responses, so the server sees the
                    // same session as the WebView.
                    connection.addRequestProperty("Cookie", webViewClient.GetSavedCookie());
                    connection.setRequestProperty("User-Agent", pref.getString("USER-AGENT", null));

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    // データを書き込む
                    PrintStream ps = new PrintStream(connection.getOutputStream());
                    // Writes the form body after connect(). Closing the stream finishes the
                    // request body.
                    ps.print(param);
                    ps.close();

                    Map<String, List<String>> lines = connection.getHeaderFields();
                    // Response headers can refresh the stored cookies and supply the social ID the
                    // first time.
                    SaveHeaderData(lines);

                    // Success is judged by a response header named "Status" with the value "200",
                    // not by the HTTP status code.
                    String status = connection.getHeaderField("Status");
                    // 200 返って
                    if (status.equals("200")) {
                        final String purchaseToken = purchaseData.get("token");

                        try {
                            // Consuming the purchase lets the same product be bought again. The
                            // response code is only logged.
                            int response = mService.consumePurchase(3, getPackageName(), purchaseToken);
                            AppConst.showLog("アイテム消費 response：" + response);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(purchaseData.get("productId"));

                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                            ArrayList responses = skuDetails.getStringArrayList("DETAILS_LIST");
                            // Revenue reporting: Tapjoy receives the store's raw SKU JSON, and
                            // AppsFlyer receives an af_purchase event. Any exception here is only
                            // printed, so clearing the backup and navigating still happen.
                            Tapjoy.trackPurchase((String) responses.get(0), null, null, null);

                            JSONObject obj = new JSONObject((String) responses.get(0));

                            // Converts micro-units to currency units, for example 990000 / 1000000
                            // = 0.99. getDouble returns a double, so the division keeps the
                            // fraction.
                            double price_amount_micros = obj.getDouble("price_amount_micros") / 1000000;

                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("af_content_id", obj.getString("productId"));
                            eventValue.put("af_content_type", obj.getString("title"));
                            eventValue.put("af_revenue", price_amount_micros);
                            eventValue.put("af_currency", obj.getString("price_currency_code"));

                            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Back on the main thread, the backup is removed only after the server has
                        // confirmed the purchase, and the WebView moves on to the purchase-finish
                        // page.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                String json = pref.getString(PAYMENT_BACKUP, null);
                                Map paymentData = gson.fromJson(json, Map.class);
                                if( paymentData != null ) {
                                    // Backupのデータを削除
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.remove(PAYMENT_BACKUP);
                                    editor.apply();
                                }

                                String url = AppConst.getCurrentHost() + "game/shop/buyfinish";
                                //戻って
                                mainWebView.loadUrl(url, extraHeaders);
                            }
                        });

                    /**
                     * 認証エラー時もアプリ側ではトップへ
                     */
                    } else {
                        // Any other status logs the error and returns to the top page. The backup
                        // stays in place, so ResumePayment sends it again at the next game start.
                        AppConst.showError("レシート認証エラー: " + status );

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BrowserTop();
                            }
                        });
                    }

                    connection.disconnect();
                } catch (MalformedURLException e) {
                    AppConst.showError("MalformedURLException　" + e.toString());
                } catch (ProtocolException e) {
                    AppConst.showError("ProtocolException　" + e.toString());
                } catch (IOException e) {
                    AppConst.showError("IOException　" + e.toString());
                } catch (Exception e) {
                    AppConst.showError("Exception　" + e.toString());
                }
            }
        }).start();
    }

    /**
     * 返答処理を文字としてまとまったデータで取得
     * @param in
     * @return
     */
    public String ReadHTMLData(InputStream in) {
        // Reads the whole stream as UTF-8 lines and joins them with the platform line separator,
        // which also adds a trailing separator: "a", "b" becomes "a\nb\n". On an error it logs and
        // returns "", which CheckProductsPrice treats as no data.
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();

            String line = br.readLine();
            String separator = System.getProperty("line.separator");

            while(line != null) {
                builder.append(line).append(separator);
                line = br.readLine();
            }

            return builder.toString();
        } catch (IOException e) {
            AppConst.showError("IOException　" + e.toString());
        } catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
        }

        return "";
    }

    private ImageView loadingView = null;
    /**
     * The view is looked up once and cached. Each call hides the view and assigns the animation
     * drawable again. The state then changes only when the request differs from the current one:
     * start with a stopped animation starts it and shows the view, while stop with a running
     * animation stops it and hides the view.
     */
    public void LoadingView(boolean start) {
        if(loadingView == null)
            loadingView = findViewById(R.id.loadingView);

        loadingView.setVisibility(View.GONE);

        int id = getResources().getIdentifier("animation_loading", "drawable", getPackageName());
        loadingView.setImageResource(id);

        AnimationDrawable animation = (AnimationDrawable) loadingView.getDrawable();
        boolean animeRun = animation.isRunning();

        if (start && !animeRun) {
            animation.start();
            loadingView.setVisibility(View.VISIBLE);
        } else if (!start && animeRun){
            animation.stop();
            loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * 広告表示チェック
     */
    public void ADCheckContents( final String adType ) {
        // Builds a placement key from the locale and the ad type; for example, locale "en" and
        // type "hp" give "en_hp". The shop placement depends on Tapjoy content being ready. A key
        // equal to current_admMovie depends on the loaded video. Any other key starts a video load
        // and is not shown yet. When the ad can be shown, the page's tapjoy.<type>Show() is
        // called.
        boolean isShow = true;

        String adPlace = AppConst.getLocale() + "_" + adType;

        if( adPlace.equals(AppConst.AD_PLACE_SHOP) ) {
            // Tapjoyコンテンツ
            if (tjPlacementShop != null && tjPlacementShop.isContentAvailable() && tjPlacementShop.isContentReady()) {
                current_admMovie = adPlace;
            } else {
                isShow = false;
            }
        } else if( adPlace.equals(current_admMovie) ) {
            //Admob動画
            if( admMovie.isLoaded() ) {
                current_admMovie = adPlace;
            } else {
                isShow = false;
            }
        } else {
            //Admob動画リクエスト
            loadRewardedVideoAd(adPlace);
            isShow = false;
        }

        if( isShow ) {
            final String js = "javascript:tapjoy." + adType + "Show();";
            // mainWebView.post moves the script call to the WebView's UI thread, so callers on
            // other threads can use this method.
            mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    mainWebView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppConst.showLog("return:" + s);
                        }
                    });
                }
            });
            AppConst.showLog("adButton show");
        }
    }

    /**
     * 広告表示
     */
    public void ADShowContents( final String adType ) {

        // Shows only what ADCheckContents would have allowed: ready Tapjoy shop content, or the
        // loaded AdMob video whose key matches. Otherwise nothing happens.
        AppConst.showLog("adButton hide");
        String adPlace = AppConst.getLocale() + "_" + adType;

        if( adPlace.equals(AppConst.AD_PLACE_SHOP) ) {
            //Tapjoyリクエスト
            if (tjPlacementShop != null && tjPlacementShop.isContentAvailable() && tjPlacementShop.isContentReady()) {
                // Content readiness is checked again at show time, because it may have changed
                // since the button was shown.
                tjPlacementShop.showContent();
            }
        } else if( adPlace.equals(current_admMovie) && admMovie.isLoaded() ) {
            //Admob動画
            admMovie.show();
        }
    }

    /**
     * Created by TapjoyGetPlacement once Tapjoy is connected; until then it is null, which the ad
     * checks allow for.
     */
    TJPlacement tjPlacementShop;

    /**
     * Sets the GCM sender, then connects with an empty flag table. The SDK's success and failure
     * callbacks are forwarded to the activity methods of the same names.
     */
    void connectToTapjoy() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        // GCM送信者IDの設定
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
        Tapjoy.connect(getApplicationContext(), AppConst.TAPJOY_SDK_KEY, connectFlags, new TJConnectListener(){
            @Override
            public void onConnectSuccess() {
                MainActivity.this.onConnectSuccess();
            }
            @Override
            public void onConnectFailure() {
                MainActivity.this.onConnectFailure();
            }
        });
    }


    /**
     * Placements are requested here only when a social ID is known. Otherwise they wait for a
     * later GameStart, which calls TapjoyGetPlacement.
     */
    public void onConnectSuccess() {
        AppConst.showLog("Tapjoy SDK connected");

        Tapjoy.setActivity(this);

        if( social_id != null ) {
            Tapjoy.setUserID(social_id);
            TapjoyGetPlacement();
        }
    }

    public void onConnectFailure() {
        AppConst.showError("Tapjoy SDK connect fail");
    }

    /**
     * Requests shop content when Tapjoy is connected, then requests the HP and ticket videos one
     * after the other. current_admMovie is reset after each request. That lets the second call get
     * past the already-loaded check. It also means neither placement counts as ready in
     * ADCheckContents, which then asks for the video it needs.
     */
    void TapjoyGetPlacement() {
        if( Tapjoy.isConnected() ) {
            AppConst.showLog("--- Get Placement --");

            // コンテンツリクエスト送信用オブジェクトの作成
            tjPlacementShop = Tapjoy.getPlacement(AppConst.AD_PLACE_SHOP, this);
            // コンテンツリクエスト送信
            tjPlacementShop.requestContent();
        }

        // Admob動画の読み込み
        loadRewardedVideoAd(AppConst.AD_PLACE_HP);
        // For example, after loading HP, current_admMovie would be the HP key. Resetting it to ""
        // lets the ticket request below run, and a later ADCheckContents("hp") then takes the load
        // branch.
        current_admMovie = "";

        loadRewardedVideoAd(AppConst.AD_PLACE_TICKET);
        current_admMovie = "";
    }

    // tjPlacement リクエストコールバック
    public void onRequestSuccess(TJPlacement placement) {
        // Placement request results are only logged. Readiness is read later through
        // isContentReady in the ad checks.
        AppConst.showLog("onRequestSuccess for placement " + placement.getName());
    }

    public void onRequestFailure(TJPlacement placement, TJError error) {
        AppConst.showError( "onRequestFailure for placement " + placement.getName() + " -- error: " + error.message);
    }

    // tjPlacement コンテンツ表示コールバック
    public void	onContentReady(TJPlacement placement) {
        // Only logs. ADCheckContents and ADShowContents ask the placement for readiness
        // themselves.
        AppConst.showLog("onContentReady for placement " + placement.getName());
    }

    public void	onContentShow(TJPlacement placement) {
        AppConst.showLog("onContentShow for placement " + placement.getName());
    }

    /**
     * Requests fresh content as soon as the shown content is dismissed, so the next show can be
     * ready.
     */
    public void	onContentDismiss(TJPlacement placement) {
        AppConst.showLog("onContentDismiss for placement " + placement.getName());

        placement.requestContent();
    }

    /**
     * Brings this activity to the front, reusing the existing instance because of SINGLE_TOP and
     * CLEAR_TOP, then tells Tapjoy the request is done.
     */
    public void	onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        request.completed();
    }

    /**
     * Handled the same way as a purchase request. The item and quantity are not passed on.
     */
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        request.completed();
    }

    @Override
    public void onClick(TJPlacement placement) {
    }

    /**
     * Skips the request when this placement is already current and loaded. Otherwise it records
     * the placement first and loads the matching unit ID. A key other than the HP or ticket
     * placement is recorded, but no load is made.
     */
    private void loadRewardedVideoAd(String placement) {
        //すでにロード済みの場合はOKだよ
        if(current_admMovie.equals(placement) && admMovie.isLoaded()) {
            return;
        }

        current_admMovie = placement;
        AppConst.showLog("startLoad RewardedVideoAd: " + placement);
        AdRequest request = new AdRequest.Builder().build();

        if( placement.equals(AppConst.AD_PLACE_HP) ) {
            admMovie.loadAd(AppConst.ADMOB_UNIT_ID_HP, request);
        }else if( placement.equals(AppConst.AD_PLACE_TICKET) ) {
            admMovie.loadAd(AppConst.ADMOB_UNIT_ID_TICKET, request);
        }
    }

    /**
     *  Admob報酬受け取り後JSにイベントIDを送信する
     */
    void AdmobGetRewards( final String rewardType ) {
        // Builds the call from the reward type and the event ID, for example type "Hp" with ID 42
        // gives admob.getHp(42). A null gameEventid is inserted as the literal text null.
        final String js = "javascript:admob.get" + rewardType + "(" + gameEventid + ")";

        AppConst.showLog(js);
        AppConst.showLog(current_admMovie);

        mainWebView.post(new Runnable() {
            @Override
            public void run() {
                mainWebView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppConst.showLog( "return:" + s );
                    }
                });
            }
        });
    }

    /**
     * RewardedVideoAd Callback
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        AppConst.showLog("onRewardedVideoAdLoaded");
        // Tells the page to show its ad button only when the loaded video matches the placement
        // the page asked for.
        if( (AppConst.getLocale() + "_" + current_placement).equals(current_admMovie) ) {
            final String js = "javascript:tapjoy." + current_placement + "Show();";
            mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    mainWebView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppConst.showLog( "return:" + s );
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AppConst.showLog("onRewardedVideoAdOpened");

    }

    @Override
    public void onRewardedVideoStarted() {
        AppConst.showLog("onRewardedVideoStarted");
        // Sound stays paused during the video and comes back on a reward or on close.
        PauseSound();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AppConst.showLog("onRewardedVideoAdClosed");
        // Clearing the placement makes the next ADCheckContents call request a new video.
        current_admMovie = "";
        ResumeSound();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        AppConst.showLog("onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
        // 報酬を渡す
        AdmobGetRewards( reward.getType() );

        // The reward path clears the placement and resumes sound too, so a close that follows
        // finds nothing left to do.
        current_admMovie = "";
        ResumeSound();
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        AppConst.showLog("onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        AppConst.showLog("onRewardedVideoAdFailedToLoad: " + errorCode);
        // After a failed load, the next ADCheckContents for any placement takes the load branch
        // and tries again.
        current_admMovie = "";
    }


    private void Debug_BrowserBack()
    {
        // Moves one step back in the WebView history, only when there is one.
        if( mainWebView.canGoBack() )
            mainWebView.goBackOrForward(-1);
    }

    private void Debug_BrowserPrev()
    {
        // Moves one step forward in the WebView history, only when there is one.
        if( mainWebView.canGoForward() )
            mainWebView.goBackOrForward(1);
    }

    private void Debug_BrowserReload()
    {
        // Reloads the page that is currently shown.
        mainWebView.reload();
    }

}
