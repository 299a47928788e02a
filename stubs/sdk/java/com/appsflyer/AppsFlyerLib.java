// Stand-in for the AppsFlyer SDK: keeps its settings and writes each tracked event to the log.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    boolean collectImei = true;
    String androidId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Ignores the listener, so no conversion callback comes, unlike the AppsFlyer SDK, which
     * reports conversion data to it.
     */
    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init " + devKey);
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking " + application.getPackageName() + " androidId=" + androidId + " collectIMEI=" + collectImei);
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, eventName + " " + new TreeMap<>(eventValues));
    }
}
