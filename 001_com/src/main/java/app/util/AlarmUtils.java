/*
 * Schedules, cancels and checks alarms through the system AlarmManager. Callers either pass a
 * ready PendingIntent or pass an Intent, request code and AlarmType, and getPendingIntent rebuilds
 * the matching broadcast, activity or service PendingIntent from them. The system treats two
 * PendingIntents as the same when their kind, request code and Intent match, with extras ignored.
 * So cancel and alive find an alarm only when given the same three values used to schedule it.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmUtils {

    public static void cancel(Context context, PendingIntent pendingIntent) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void start(Context context, long afterMillis, PendingIntent pendingIntent) {
        // Elapsed realtime counts from boot and includes deep sleep, so wall-clock changes do not
        // shift the delay; for example, afterMillis 60000 fires about one minute from now and
        // wakes the device.
        start(context, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + afterMillis, pendingIntent);
    }

    public static void start(Context context, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setAndAllowWhileIdle lets the alarm fire during Doze, but the delivery time is not
        // exact.
        alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
    }

    public static boolean cancel(Context context, Intent intent, int requestCode, AlarmType alarmType) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        final PendingIntent pendingIntent = getPendingIntent(context, intent, requestCode, alarmType, flags);
        if (pendingIntent == null) {
            return false;
        }
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not only the alarm, is what makes alive report
        // false afterwards, because FLAG_NO_CREATE then finds nothing.
        pendingIntent.cancel();
        return true;
    }

    public static boolean alive(Context context, Intent intent, int requestCode, AlarmType alarmType) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null instead of creating an intent, so the result shows whether a
        // matching PendingIntent still exists, not whether the alarm is still pending.
        final int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent pendingIntent = getPendingIntent(context, intent, requestCode, alarmType, flags);
        return pendingIntent != null;
    }

    public static PendingIntent getPendingIntent(Context context, Intent intent, int requestCode, AlarmType alarmType, int flags) {
        switch (alarmType) {
            case Broadcast:
                return PendingIntent.getBroadcast(context, requestCode, intent, flags);
            case Activity:
                return PendingIntent.getActivity(context, requestCode, intent, flags);
            case Service:
                return PendingIntent.getService(context, requestCode, intent, flags);
        }
        return null;
    }

    public enum AlarmType {
        Broadcast,
        Activity,
        Service
    }
}
