/*
 * Routes a game WebView's traffic through the app. GET requests for pages and game scripts on the
 * current host are re-fetched with HttpURLConnection, carrying the WebView's cookies and custom
 * headers. Their response headers supply Set-Cookie values and the X-Open-Social-Id. IsCheckPage
 * picks, by host and file extension, which URLs are fetched this way and which toggle the loading
 * overlay. Links with the app-api scheme are split on commas into commands run on MainActivity's
 * handler, while mailto and external-url links go to other apps. The context field must hold a
 * MainActivity before callbacks that reach the activity run, since they cast it without a check.
 */
package info.zenberex.fwe.edenofikemenEn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FweWebViewClient extends WebViewClient {

    /**
     * Extra request headers added to every intercepted fetch and to the retry load in the error
     * dialog; saveHeaderData adds X-Open-Social-Id here once it is known.
     */
    public HashMap<String, String> headers = new HashMap<String, String>();
    public Context context = null;
    /**
     * Stays null until the first response carrying the header; after that it is never overwritten
     * by later responses.
     */
    public String social_id = null;//X-Open-Social-Id ヘッダーの値
    /**
     * Cookie name to value, holding only the part before the first ';' of each Set-Cookie header
     * seen; GetSavedCookie serialises it.
     */
    public HashMap<String, String> cookies = new HashMap<String, String>();
    private boolean isLoading = false;

    /*=============================
      共通関連
     ==============================*/
    //HTTPヘッダーインターセプト
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Runs on a WebView worker thread, so the blocking HttpURLConnection calls below do not
        // stall the UI.
        String url = request.getUrl().toString();
        WebResourceResponse res = null;
        // Returning null anywhere in this method lets the WebView load the URL itself; app-api
        // URLs are never fetched here because shouldOverrideUrlLoading handles them.
        if (url != null && IsCheckPage(url, false) && !url.contains("app-api://")) {
            // WebResourceRequest exposes no request body, so a POST could not be replayed and is
            // left to the WebView.
            if (request.getMethod().equals("POST")) return null; // POSTの場合そのまま流す

            try {
                // IsCheckPage matched the decoded URL, so this branch is reached when only the
                // decoded form contains the host (e.g. the host appears percent-encoded); the host
                // root is hit just to harvest its cookies and the original URL is left to the
                // WebView.
                if (AppConst.getCurrentHost() != null && !url.contains(AppConst.getCurrentHost())) {
                    // リクエスト先が現在のホストと異なる場合、現在のホストのヘッダーを取得する
                    URL u = new URL(AppConst.getCurrentHost());
                    // getHeaderFields connects implicitly, so no explicit connect is needed before
                    // reading the headers.
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();
                    //Cookie保存
                    saveHeaderData(con.getHeaderFields());
                    con.disconnect();
                    isLoading = false;
                    return null;
                }

                URL u = new URL(url);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setDoInput(true);

                // Copies the WebView's own cookies for this URL so the server sees the same
                // session as pages the WebView loads directly.
                con.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
                AppConst.showLog("CookieManager: " + CookieManager.getInstance().getCookie(url));

                // カスタムヘッダの追加
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    con.addRequestProperty(entry.getKey(), entry.getValue());
                }
                // getContentType sends the request, so every request property must be added before
                // this line; later additions would no longer reach the server. A response without
                // a content type is handed back to the WebView.
                if (con.getContentType() == null) {
                    con.disconnect();
                    return null;
                }

                //Cookie保存
                saveHeaderData(con.getHeaderFields());

                // For "text/html; charset=UTF-8" this yields type "text/html" and encoding
                // "UTF-8"; without "charset=" the encoding stays null.
                String contentType = con.getContentType().split(";")[0];
                String encoding = con.getContentType().contains("charset=") ? con.getContentType().split("charset=")[1] : null;

                // The connection is already open from getContentType, so this call does not send a
                // second request.
                con.connect();
                // The live input stream is handed to the WebView, which reads it; the connection
                // is not disconnected here for that reason.
                res = new WebResourceResponse(contentType, encoding, con.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }

            isLoading = false;
            return res;
        }

        isLoading = false;
        return null;
    }

    //取得したヘッダー情報からCookie保存
    public void saveHeaderData(Map<String, List<String>> header) {
        // Header names are matched case-sensitively by containsKey, exactly as HttpURLConnection
        // reports them.
        AppConst.showLog(header.toString());//ログ出力

        //Cookie保存
        if (header.containsKey("Set-Cookie")) {
            // Cast only inside this branch, so header maps without Set-Cookie never touch the
            // activity.
            MainActivity activity = (MainActivity) this.context;

            // HTTP HEADER内Cookieの読出し
            List<String> Cookie = header.get("Set-Cookie");

            // WebView内Cookieの保存
            if (Cookie != null && cookies == null) {
                cookies = new HashMap<String, String>();
            }

            String[] vals;
            // Each raw value like "sid=abc; Path=/" becomes ["sid","abc"]; the split limit of 2
            // keeps any further '=' in the value, so "t=a=b" stores "a=b".
            for (String value : Cookie) {
                // Cookie本体のみをMapに格納
                vals = value.split(";")[0].split("=", 2);
                AppConst.showLog("CookieUpdate:" + vals[0] + " = " + vals[1]);
                cookies.put(vals[0], vals[1]);
                if (activity.cookieManager != null) {
                    // The full header, attributes included, is registered under the current host
                    // so later WebView loads of that host send the cookie.
                    activity.cookieManager.setCookie(AppConst.getCurrentHost(), value);
                } else {
                    AppConst.showLog("Cookie : notUpdate");
                }
            }
            if (activity.cookieManager != null) {
                // flush writes the updated cookies to persistent storage once after the whole
                // batch.
                activity.cookieManager.flush();
            }
        }

        //ソーシャルIDを保存
        if (social_id == null && header.containsKey("X-Open-Social-Id")) {
            social_id = header.get("X-Open-Social-Id").get(0).toString();

            // Persisted in the user_pref preferences so the ID survives restarts.
            SharedPreferences.Editor editor = this.context.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit();
            editor.putString("X-Open-Social-Id", social_id);
            editor.apply();

            // From here on every intercepted request carries the ID as a header.
            headers.put("X-Open-Social-Id", social_id);

            final MainActivity activity = (MainActivity) this.context;
            activity.social_id = social_id;
            // Posted to the activity's handler because this method can run on the interception
            // worker thread; nothing is posted unless Tapjoy already reports a connection.
            if (Tapjoy.isConnected()) {
                activity.handler.post(new Runnable() {
                    public void run() {
                        activity.onConnectSuccess();
                    }
                });
            }
        }
    }

    //Hookチェック外しページ設定
    boolean IsCheckPage(String url, boolean check) {
        // Decodes first so a percent-encoded URL still matches the host and extensions; if
        // decoding fails the raw URL is used. With a null host no host filtering happens.
        String host = AppConst.getCurrentHost();
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if (host != null && !url.contains(host)) return false;
        // With check false (interception) scripts ending in .js under /game/, /tapjoy/ or /admob/
        // are accepted before the extension filter; with check true (overlay) they fall through
        // and are rejected. E.g. ".../game/main.js" gives true for false and false for true.
        if (!check) {
            if (url.endsWith(".js") && (
                    url.contains("/game/")
                            || url.contains("/tapjoy/")
                            || url.contains("/admob/")
            )
            ) {
                return true;
            }
        }

        // Anything under assets/ and any .png, .jpg, .js or .css URL is excluded, so ".../mypage"
        // returns true while ".../icon.png" returns false.
        if (url.contains("assets/")) return false;
        return !(url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".js") || url.endsWith(".css"));
    }

    //Loading表示
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The overlay is shown only for page URLs, so images, styles and scripts loading in the
        // background do not flash it.
        if (IsCheckPage(url, true)) {
            ((MainActivity) this.context).LoadingView(true);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // On the region selection page the script init is called with the current locale, and the
        // overlay is hidden regardless of IsCheckPage.
        if (url.contains("select_region")) {
            final String sr_script = "javascript:init('" + AppConst.getLocale() + "');";
            MainActivity activity = (MainActivity) this.context;
            activity.mainWebView.loadUrl(sr_script, null);
            activity.LoadingView(false);
        } else {
            if (IsCheckPage(url, true)) {
                ((MainActivity) this.context).LoadingView(false);
            }
        }
        super.onPageFinished(view, url);
    }

    //エラー表示
    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, final String url) {
        // The overlay is hidden first so it does not stay over the error dialog.
        MainActivity activity = (MainActivity) this.context;
        activity.LoadingView(false);
        // Custom-scheme and mailto URLs are handled in shouldOverrideUrlLoading, so their load
        // errors are ignored without a dialog.
        if (url.contains("app-api://") || url.contains("external-url://") || url.startsWith("mailto:")) return;

        // String resources are looked up by name at runtime in the activity's package rather than
        // through generated ids.
        int res_ids_error = activity.getResources().getIdentifier("Transmission_error", "string", activity.getPackageName());
        int res_ids_error_text = activity.getResources().getIdentifier("Transmission_error_text", "string", activity.getPackageName());
        int res_ids_retry = activity.getResources().getIdentifier("Retry", "string", activity.getPackageName());
        int res_ids_title = activity.getResources().getIdentifier("Title", "string", activity.getPackageName());
        // Not cancelable, so the user must choose: the positive "Title" button returns to the top
        // page via BrowserTop, and the negative "Retry" button reloads the failed URL with the
        // custom headers.
        new AlertDialog.Builder(context)
                .setTitle(activity.getResources().getString(res_ids_error))
                .setMessage(activity.getResources().getString(res_ids_error_text))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(res_ids_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity = (MainActivity) context;
                        activity.BrowserTop();
                    }
                })
                .setNegativeButton(activity.getResources().getString(res_ids_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity = (MainActivity) context;
                        activity.mainWebView.loadUrl(url, headers);
                    }
                })
                .show();
        super.onReceivedError(view, errorCode, description, url);
    }

    //リンク先チェック
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every navigation clears current_placement; only the tapjoy,check command below sets it
        // again.
        final MainActivity activity = (MainActivity) context;
        String query;
        AppConst.showLog("shouldOverrideUrlLoading: " + url);
        activity.current_placement = "";//TapjoyPlacement初期化
        //アプリ連携
        if (url.contains("app-api://")) {
            try {
                // The URL is decoded and then the prefix of length URL_APPFUNCTION is cut off,
                // leaving a comma list such as "bgm,setVolume,0.5", which splits into
                // ["bgm","setVolume","0.5"] and calls SetBGMVolume(0.5f).
                query = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                query = url;
            }
            query = query.substring(AppConst.URL_APPFUNCTION.length());//アプリ連携コマンド切り出し
            AppConst.showLog("アプリ連携： " + query);
            // A limit of 0 drops trailing empty strings, so "bgm," becomes ["bgm"] with length 1,
            // and "bgm" with no subcommand does nothing.
            final String[] params = query.split(",", 0);
            //UIスレッドで処理
            activity.handler.post(new Runnable() {
                public void run() {
                    switch (params[0]) {
                        case "voice":
                            // The third element is optional and passed as null when absent.
                            String HashStr = (params.length > 2) ? params[2] : null;
                            activity.VoiceControll(params[1], HashStr);
                            break;

                        case "bgm":
                            if (params.length > 1) {
                                if (params[1].equals("getVolume")) {
                                    //音量設定送信
                                    activity.SendBGMVolume();
                                } else if (params[1].equals("setVolume")) {
                                    //音量設定
                                    activity.SetBGMVolume(Float.parseFloat(params[2]));
                                } else {
                                    String hashStr = (params.length > 2) ? params[2] : null;
                                    activity.BGMControll(params[1], hashStr);
                                }
                            }
                            break;

                        case "payment":
                            if (params[1].equals("setPrice")) {
                                //有料アイテムのセット
                                activity.CheckProductsPrice();
                            } else {
                                //決済呼び出し
                                if (activity.mainWebView.canGoBack()) activity.mainWebView.goBackOrForward(-1);
                                activity.StartPayment(params[1], params[2]);
                            }
                            break;

                        case "tapjoy":
                            if (params[1].equals("check")) {
                                //TapjoyPlacement情報保存
                                activity.current_placement = params[2];
                                activity.ADCheckContents(params[2]);
                            } else if (params[1].equals("show")) {
                                // The optional fourth element becomes gameEventid, defaulting to
                                // "0".
                                if (params.length > 3) {
                                    activity.gameEventid = params[3];
                                } else {
                                    activity.gameEventid = "0";
                                }
                                activity.ADShowContents(params[2]);
                            }
                            break;

                        case "push":
                            if (params.length > 2) {
                                // params[1] names the notification kind and params[2] the delay;
                                // any pending one of that kind is deleted first. When the delay is
                                // positive, nextInt(3)+1 picks 1, 2 or 3, selecting the string
                                // PushMsg_<kind>_<n> as the message.
                                int delay = Integer.parseInt(params[2]);
                                AppConst.DeleteNotification(context, params[1]);
                                if (delay > 0) {
                                    Random rnd = new Random();
                                    int msgType = rnd.nextInt(3) + 1;
                                    AppConst.showLog("msgType: " + msgType);
                                    int res_push_ids = context.getResources().getIdentifier("PushMsg_" + params[1] + "_" + msgType, "string", context.getPackageName());
                                    String msg = context.getResources().getString(res_push_ids);
                                    AppConst.AddNotification(context, params[1], msg, delay);
                                }
                            }
                            break;

                        case "server_select":
                            // "server_select" alone or with "list" returns to the region list;
                            // otherwise params[1] and params[2] set the locale before the game
                            // starts.
                            if (params.length == 1 || params[1].equals("list")) {
                                //サーバーリストまで戻る
                                activity.SelectRegion();
                            } else {
                                //サーバー選択
                                AppConst.setLocale(params[1], params[2]);
                                //ゲーム起動
                                activity.GameStart();
                            }
                            break;

                        case "eventLog":
                            // "eventLog,name,key,value" logs event name with a single key/value
                            // pair; shorter commands are ignored.
                            if (params.length >= 4) {
                                Map<String, Object> eventValues = new HashMap<String, Object>();
                                eventValues.put(params[2], params[3]);
                                AppConst.LogEvent(activity.getApplicationContext(), params[1], eventValues);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            // Only the list form returns false, letting the WebView go on to load the URL; every
            // other app-api URL is consumed here.
            if (params[0].equals("server_select")) {
                if (params.length == 1 || params[1].equals("list")) {
                    return false;
                }
                return true;
            }
            isLoading = true;
            return true;
        } else if (url.startsWith("mailto:")) {
            //メール（PW問い合わせ）
            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
            // Returning true keeps the WebView from trying to load the mailto URL itself, even
            // when no mail app was found.
            return true;
        } else if (url.contains("external-url://")) {
            // The prefix of length URL_APPFUNCTION_EXTERNAL is removed and the remainder is opened
            // as the target URL.
            String str = url.substring(AppConst.URL_APPFUNCTION_EXTERNAL.length());//カスタムスキーム切り出し
            try {
                //Chromeを開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                // An explicit component targets one browser activity; if it is not installed,
                // ActivityNotFoundException falls back to a plain ACTION_VIEW that any handler may
                // take.
                intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                //ブラウザを開く
                Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                externalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(externalIntent);
            }
            isLoading = true;
            return true;
        } else {
            // All other URLs load normally inside the WebView.
            isLoading = true;
            return false;
        }
    }

    // WebView内のCookie情報を返却する
    public String GetSavedCookie() {
        // Builds "name=value;" for each entry, e.g. "a=1;b=2;" with a trailing semicolon, in
        // HashMap order; an empty map gives an empty string.
        StringBuilder cookieString = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            cookieString.append(entry.getKey() + "=" + entry.getValue() + ";");
        }
        AppConst.showLog("Cookie読出 : " + cookieString.toString());

        return cookieString.toString();
    }
}
