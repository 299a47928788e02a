/*
 * Holds app-wide keys and a process-wide Context, and keeps the chosen server host and region in
 * the private "user_pref" SharedPreferences. init must run first, because getCurrentHost,
 * setLocale and getLocale read preferences through the stored Context. setLocale saves the host
 * and region and moves the Firebase Messaging topic subscription. getLocale feeds initLocale,
 * which fills the region-specific ad fields. The remaining helpers count launches, send events to
 * both AppsFlyer and Firebase Analytics, and schedule or cancel local notifications per type
 * through AlarmManager.
 */
package info.zenberex.fwe.edenofikemenEn;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppConst {
    public static final String PLATFORM_TYPE = "gl";

    public static final String VERSION_CODE_KEY = "X-APPLICATION-VERSION";

    public static final String URL_APPFUNCTION = "app-api://";
    public static final String URL_APPFUNCTION_EXTERNAL = "external-url://";

    public static final String USER_AGENT_KEY = "USER-AGENT";

    public static final String URL_TOP = "game/top/index";

    public static final String PLATFORM_KEY = "X-NOVEL-APPLICATION";

    public static final String METAPS_CHECK_LANGUAGE_KEY = "METAPS-CHECK-LANGUAGE";

    public static final String SOCIAL_ID_KEY = "X-Open-Social-Id";

    public static final String APPFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    public static final String PAYMENT_BACKUP_KEY = "PAYMENT_BACKUP";
    public static final String SOUNDFILE_BACKUP_KEY = "SOUNDFILE_BACKUP";

    public static final String SELECTED_HOST_KEY = "SELECTED_HOST";
    public static final String SELECTED_HOST_DEBUG_KEY = "SELECTED_HOST_DEBUG";

    public static final String SELECTED_REGION_KEY = "SELECTED_REGION";

    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    /**
     * Filled by initLocale from the region and null until it runs.
     */
    public static String ADMOB_UNIT_ID_HP;
    public static String ADMOB_UNIT_ID_TICKET;

    public static final String TAPJOY_SDK_KEY = "YOUR_TAPJOY_SDK_KEY";

    public static final String TAPJOY_SENDER_ID = "YOUR_TAPJOY_SENDER_ID";

    public static final String LAUNCH_COUNT_KEY = "APP_LAUNCH_COUNT";

    /**
     * Null until initLocale runs; each is the region code followed by a fixed suffix.
     */
    public static String AD_PLACE_SHOP;
    public static String AD_PLACE_TICKET;
    public static String AD_PLACE_HP;
    public static String currentHost = null;
    public static String debug_currentHost = null;
    public static int debug_host_num = 0;
    /**
     * Must be assigned before LogEvent is called, because LogEvent uses it without a null check.
     */
    static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Set by init; the preference methods read through it, so init must come first.
     */
    static Context context = null;

    private AppConst() {
    }

    public static void init(Context _context) {
        context = _context;
    }

    public static String getCurrentHost() {
        SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        return pref.getString("SELECTED_HOST", null);
    }

    public static boolean isSelectedHost() {
        if (getCurrentHost() != null) {
            return true;
        } else {
            return false;
        }
    }


    public static void setLocale(String locale, String host) {
        SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The editor's pending writes are not visible to reads until apply, so the isSelectedHost
        // check below still sees the previously saved host, not this one.
        editor.putString("SELECTED_HOST", "https://" + host + "/");
        /*言語が設定されていれば一度購読を解除*/
        if (isSelectedHost()) {
            // The region read here is the one saved before this call, so switching region drops
            // the previous region's topic before the new one is subscribed.
            String old_region = pref.getString("SELECTED_REGION", null);
            FirebaseMessaging.getInstance().unsubscribeFromTopic("region_" + old_region);
        }
        /*Firebaseにregionを購読登録するときに共通の"region_" prefixをつける*/
        FirebaseMessaging.getInstance().subscribeToTopic("region_" + locale);

        editor.putString("SELECTED_REGION", locale);

        editor.apply();
    }

    public static String getLocale() {
        String current_region;
        // A saved host means setLocale has run, so the region saved with it is returned; otherwise
        // the device locale decides.
        if (isSelectedHost()) {
            SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            current_region = pref.getString("SELECTED_REGION", null);
        } else {
            Locale l = Locale.getDefault();
            // Locale.equals needs both language and country to match, so fr_FR gives "FR" while
            // fr_CA or plain fr falls through to "EN".
            if (l.equals(Locale.FRANCE)) {
                current_region = "FR";
            } else if (l.equals(Locale.GERMANY)) {
                current_region = "DE";
            } else {
                current_region = "EN";
            }
        }

        return current_region;
    }

    public static void initLocale() {
        String current_region = getLocale();

        if (current_region.equals("FR")) {
            ADMOB_UNIT_ID_HP = "YOUR_ADMOB_UNIT_ID_HP_FR";
            ADMOB_UNIT_ID_TICKET = "YOUR_ADMOB_UNIT_ID_TICKET_FR";
        } else if (current_region.equals("DE")) {
            ADMOB_UNIT_ID_HP = "YOUR_ADMOB_UNIT_ID_HP_DE";
            ADMOB_UNIT_ID_TICKET = "YOUR_ADMOB_UNIT_ID_TICKET_DE";
        } else {
            ADMOB_UNIT_ID_HP = "YOUR_ADMOB_UNIT_ID_HP_EN";
            ADMOB_UNIT_ID_TICKET = "YOUR_ADMOB_UNIT_ID_TICKET_EN";
        }

        // For region "FR" these become "FR_CurrencyShop", "FR_InsufficientTicket" and
        // "FR_InsufficientHp".
        AD_PLACE_SHOP = current_region + "_CurrencyShop";
        AD_PLACE_TICKET = current_region + "_InsufficientTicket";
        AD_PLACE_HP = current_region + "_InsufficientHp";

    }

    public static void SendLaunchEvent(Context context) {
        //アプリの起動回数を取得
        SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        int launch_count = pref.getInt(AppConst.LAUNCH_COUNT_KEY, 0);
        // The count is stored before the event is sent, so the first launch reports start_count
        // "1".
        launch_count = launch_count + 1;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(AppConst.LAUNCH_COUNT_KEY, launch_count);
        editor.apply();

        //起動した時間を取得
        SimpleDateFormat sdf = new SimpleDateFormat("H");
        // Pattern "H" gives the hour of day from 0 to 23 without padding, taken in Tokyo time
        // whatever the device zone is, so 09:30 in Tokyo yields "9".
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String start_time = sdf.format(new Date());

        Map<String, Object> params = new HashMap<>();
        params.put("start_count", String.valueOf(launch_count));
        params.put("start_time", start_time);
        LogEvent(context, "start", params);
    }

    /**
     * Sends the same event to AppsFlyer with the raw map and to Firebase Analytics with each value
     * turned into a string by toString, so a null value throws.
     */
    public static void LogEvent(Context context, String event_name, Map<String, Object> params) {
        AppsFlyerLib.getInstance().trackEvent(context, event_name, params);

        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue().toString());
        }
        mFirebaseAnalytics.logEvent(event_name, bundle);
    }

    /**
     * Schedules the local notification of the given type, showing message after delay seconds; it
     * replaces the one pending for that type.
     */
    public static void AddNotification(Context context, String type, String message, int delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by 1000L makes the product a long, so large delays do not overflow int; a
        // delay of 3600 fires one hour later. RTC_WAKEUP wakes the device when the alarm comes
        // due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L,
                NotificationIntent(context, type, message));
    }

    public static void DeleteNotification(Context context, String type) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A null message still matches the scheduled PendingIntent, because extras are ignored
        // when PendingIntents are compared. The second cancel removes any notification already
        // posted with tag type and id 0.
        alarmManager.cancel(NotificationIntent(context, type, null));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(type, 0);
    }

    // One PendingIntent per notification type: the type is the Intent's action.
    static PendingIntent NotificationIntent(Context context, String type, String message) {
        // Every type shares request code 0, so only the action tells them apart;
        // FLAG_UPDATE_CURRENT swaps the new message extra into an existing intent for that type.
        Intent intent = new Intent(context, NotificationReceiver.class).setAction(type).putExtra("message", message);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showLog(String message) {
        Log.d("AppConst", message);
    }

    public static void showError(String message) {
        Log.e("AppConst", message);
    }
}
