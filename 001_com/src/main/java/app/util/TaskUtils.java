package app.util;

import android.app.ActivityManager;
import android.content.ComponentName;

public abstract class TaskUtils {
    /**
     * Writes the public topActivity field of the given task info directly.
     */
    public static void setTopActivity(ActivityManager.RunningTaskInfo info, ComponentName topActivity) {
        info.topActivity = topActivity;
    }
}
