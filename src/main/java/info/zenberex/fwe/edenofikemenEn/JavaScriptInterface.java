package info.zenberex.fwe.edenofikemenEn;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

/**
 * Registered in the WebView as "android"; keeps the activity, the WebView and the app's headers.
 */
public class JavaScriptInterface {
    Context context;
    WebView webView;
    Map<String, String> extraHeaders;

    public JavaScriptInterface(Context context, WebView webView, Map<String, String> extraHeaders) {
        this.context = context;
        this.webView = webView;
        this.extraHeaders = extraHeaders;
    }
}
