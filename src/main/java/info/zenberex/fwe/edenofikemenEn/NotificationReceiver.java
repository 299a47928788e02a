/*
 * Turns a fired alarm broadcast into a status-bar notification that shows the intent's "message"
 * extra under the app name and reopens MainActivity when tapped. The intent's action is used as
 * the notification tag, so each alarm type has its own slot.
 */
package info.zenberex.fwe.edenofikemenEn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the local notification that AppConst.AddNotification scheduled, when its alarm fires.
 */
public class NotificationReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification needs a channel; creating a channel that
            // already exists leaves it as it is, so doing this on every alarm is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The tag and the fixed id 0 together identify the notification, so a later alarm with the
        // same action replaces the earlier notification instead of adding a second one.
        manager.notify(intent.getAction(), 0, builder.build());
    }
}
