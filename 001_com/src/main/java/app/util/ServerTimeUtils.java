package app.util;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;

/**
 * 서버 시각 보정: 서버 시각과 그때의 elapsedRealtime 을 저장해 두고 경과 시간을 더함
 */
public class ServerTimeUtils {

    private static boolean policyLoadSyncProcessed;

    public static void setCurrentServerTimeMillis(Context context, long serverTimeMillis, long baseElapsedTime) {
        PrefUtils.put(context, "serverTimeMillis", serverTimeMillis);
        PrefUtils.put(context, "serverTimeBaseElapsed", baseElapsedTime);
    }

    /** 서버 시각 (모르면 기기 시각) */
    public static long getCurrentServerTimeMillis(Context context) {
        long serverTime = getMdmServerTimeMillis(context);
        return serverTime == 0L ? System.currentTimeMillis() : serverTime;
    }

    /** 서버 시각 (모르면 0, 재부팅으로 기준이 사라진 경우도 0) */
    public static long getMdmServerTimeMillis(Context context) {
        long serverTime = PrefUtils.get(context).getLong("serverTimeMillis", 0L);
        long base = PrefUtils.get(context).getLong("serverTimeBaseElapsed", 0L);
        long elapsed = SystemClock.elapsedRealtime();
        if (serverTime == 0L || elapsed < base) {
            return 0L;
        }
        return serverTime + (elapsed - base);
    }

    public static Calendar getMdmServerTimeCalendar(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getCurrentServerTimeMillis(context));
        return cal;
    }

    public static boolean isPolicyLoadSyncProcessed() {
        return policyLoadSyncProcessed;
    }

    public static void setPolicyLoadSyncProcessed(boolean processed) {
        policyLoadSyncProcessed = processed;
    }
}
