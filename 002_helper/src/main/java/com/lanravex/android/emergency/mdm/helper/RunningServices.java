package com.lanravex.android.emergency.mdm.helper;

import android.app.ActivityManager;
import android.content.Context;

public class RunningServices {
    public static boolean isServiceRunning(final Context context, final String tpkg, final String svc) {
        return isServiceRunning(context, tpkg, svc, 100);
    }
    public static boolean isServiceRunning(final Context context, final String tpkg, final String svc, final int maxCount) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(maxCount)) {
            if (service.service.getPackageName().equals(tpkg) && service.service.getClassName().equals(svc)) {
                return true;
            }
        }
        return false;
    }
}
