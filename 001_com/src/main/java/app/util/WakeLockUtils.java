/*
 * Wraps a PowerManager wake lock in a holder that acquires it as soon as it is created and
 * releases it at most once. createWakeUp builds and acquires in one step, and release accepts
 * null, so a caller can keep a single holder and release it unconditionally.
 */
package app.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtils {

    public static WakeLockHolder createWakeUp(Context context, int flags, String tag) {
        System.out.println(">>>>>>>>>>>>> emergency PowerUtils tag " + tag);
        // A timeout of 0 keeps the lock held until release is called.
        return createWakeUp(context, flags, tag, 0);
    }

    public static WakeLockHolder createWakeUp(Context context, int flags, String tag, long timeout) {
        System.out.println(">>>>>>>>>>>>> emergency PowerUtils tag2  " + tag);
        return new WakeLockHolder(context, flags, tag, timeout);
    }

    public static void release(WakeLockHolder wakeLockHolder) {
        if (wakeLockHolder != null) {
            wakeLockHolder.release();
        }
    }

    public static class WakeLockHolder {
        private final int flags;
        private final String tag;
        private final long timeout;
        private final Context context;
        private PowerManager powerManager;
        private PowerManager.WakeLock wakeLock;

        private WakeLockHolder(Context context, int flags, String tag, long timeout) {
            this.context = context;
            this.flags = flags;
            this.tag = tag;
            this.timeout = timeout;
            acquire();
        }

        private void acquire() {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(flags, tag);
            // A positive timeout lets the system drop the lock after that many milliseconds; zero
            // or negative holds it indefinitely.
            if (timeout > 0) {
                wakeLock.acquire(timeout);
            } else {
                wakeLock.acquire();
            }
        }

        private void release() {
            // After a timed lock expires, isHeld is false and release does nothing; setting the
            // field to null turns a second release into a no-op.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }
}
