// Stand-in for the Tapjoy SDK: connect succeeds later, on the main thread, unless the host made Tapjoy
// unreachable; placements are local TJPlacement stand-ins; purchases and settings are written to the log.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String TAG = "Tapjoy";
    static boolean connected;
    static boolean reachable = true;

    /** The host side's call: whether Tapjoy's servers can be reached; connect fails when they can't. */
    public static void setReachable(boolean canReach) {
        reachable = canReach;
    }

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connected = reachable;
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setActivity(Activity activity) {
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void trackPurchase(String skuDetails, String currencyCode, String purchaseData, String signature) {
        Log.i(TAG, "trackPurchase " + skuDetails);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
