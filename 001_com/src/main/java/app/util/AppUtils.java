package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppUtils {

    private static final Logger logger = Logger.getLogger(AppUtils.class);

    public static RecentUseComparator recentUseComparator = new RecentUseComparator();

    public static Map<String, List<ResolveInfo>> getMainLaucherMap(Context context) {
        return getMainLaucherMap(context, true);
    }

    public static ActivityManager.RunningTaskInfo getTopRunningTask(Context context) {
        return getTopRunningTask(context, true);
    }

    public static void installPackage(Context context, Uri uri) {
        installPackage(context, uri, null);
    }

    public static Map<String, List<ResolveInfo>> getMainLaucherMap(Context context, boolean sort) {
        final Context context_final = context;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        if (sort)
            Collections.sort(list,new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo o1, ResolveInfo o2) {
                    String appName1 = o1.loadLabel(context_final.getPackageManager()).toString();
                    String appName2 = o2.loadLabel(context_final.getPackageManager()).toString();

                    boolean phone1 = appName1.equals("\uc804\ud654") || appName1.equalsIgnoreCase("phone");
                    boolean phone2 = appName2.equals("\uc804\ud654") || appName2.equalsIgnoreCase("phone");
                    if (phone1 != phone2) return phone1 ? -1 : 1;

                    int compare = appName1.compareToIgnoreCase(appName2);

                    return compare;
                }
            });

        Map<String, List<ResolveInfo>> map = new LinkedHashMap<>();
        for (ResolveInfo info : list) {
            List<ResolveInfo> infos = null;
            if ( !map.containsKey(info.activityInfo.packageName) ) {
                infos = new ArrayList<>();
                map.put(info.activityInfo.packageName, infos);
            }
            else {
                infos = map.get(info.activityInfo.packageName);
            }

            infos.add(info);
        }
        return map;
    }

    public static ActivityManager.RunningTaskInfo getTopRunningTask(Context context, boolean useEventQuery) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        String packageName = null;
        long time = System.currentTimeMillis();

        if (useEventQuery) {
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(time - 1000, time);
            while (usageEvents.hasNextEvent()) {
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                if (isForegroundEvent(event)) {
                    packageName = event.getPackageName();
                }
            }
        } else {
            List<UsageStats> appList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 10000, time);
            if (appList != null && !appList.isEmpty()) {
                Collections.sort(appList, recentUseComparator);
                packageName = appList.get(0).getPackageName();
            }
        }

        ActivityManager.RunningTaskInfo runningTaskInfo = null;
        if (packageName != null) {
            runningTaskInfo = new ActivityManager.RunningTaskInfo();
            TaskUtils.setTopActivity(runningTaskInfo, new ComponentName(packageName, ""));
        }
        return runningTaskInfo;
    }

    private static class RecentUseComparator implements Comparator<UsageStats> {

        @Override
        public int compare(UsageStats lhs, UsageStats rhs) {
            return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed()) ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
        }
    }


    public static void installPackage(Context context, Uri data, Integer requestCode) {
        Intent intent = getInstallPackageIntent(data);
        if(requestCode != null && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode.intValue());
        } else {
            context.startActivity(intent);
        }
    }


    private static boolean isForegroundEvent(UsageEvents.Event event) {
        if (event == null)
            return false;
        return event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND;
    }

    public static Intent getInstallPackageIntent(Uri uri) {
        Intent intent =  new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packagedInfo = null;

        try {
            packagedInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nf) {
            // not installed: return null
        }
        return packagedInfo;
    }

    public static Intent getUninstallPackageIntent(String packageName) {
        return new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
    }

    /**
     * Check to see whether the given service class of this app is running on the device.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getPackageName().equals(context.getPackageName())) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void uninstallPackage(Context context, String data) {
        Intent uninstallIntent = getUninstallPackageIntent(data);
        context.startActivity(uninstallIntent);
    }

    public static void uninstallPackageForResult(Activity activity, String data, int requestCode) {
        Intent uninstallIntent = getUninstallPackageIntent(data);
        activity.startActivityForResult(uninstallIntent, requestCode);
    }
}
