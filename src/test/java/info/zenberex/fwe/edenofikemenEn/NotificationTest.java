/*
 * Checks push scheduling from start to finish: a push tap sets an alarm, firing the alarm makes
 * NotificationReceiver post a notification, and a zero delay cancels both.
 */
package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

public class NotificationTest extends AppTest {

    @Test
    public void pushSchedulesOneNotificationPerTypeAndZeroCancelsIt() throws Exception {
        activity = host.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        host.tap("app-api://push,Hp,30");
        // A second push of the same type replaces the first alarm, so only one remains, set for 60
        // seconds from now.
        host.tap("app-api://push,Hp,60");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay is in seconds: 60 becomes now plus 60000 ms, with 2000 ms of slack for the
        // time the test takes.
        assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 2000);

        alarms.fireAlarm(alarm);
        host.idle();
        assertEquals(1, notifications.size());
        String text = shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString();
        // The posted text is one of the three messages for this type.
        assertTrue(Arrays.asList(activity.getString(R.string.PushMsg_Hp_1), activity.getString(R.string.PushMsg_Hp_2),
                activity.getString(R.string.PushMsg_Hp_3)).contains(text));

        host.tap("app-api://push,Hp,120");
        // Zero removes the pending 120-second alarm and also the notification that is already
        // showing.
        host.tap("app-api://push,Hp,0");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }
}
