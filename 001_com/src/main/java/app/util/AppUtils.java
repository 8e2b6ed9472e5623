package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static helpers for launcher entries, labels, icons, install and uninstall intents, running
 * services and the foreground app.
 */
public class AppUtils {

    private static final Logger logger = Logger.getLogger(AppUtils.class);

    /**
     * Orders usage stats newest first. It holds no state, so one instance is shared.
     */
    public static RecentUseComparator recentUseComparator = new RecentUseComparator();

    /**
     * Same as the two-argument form, with sorting on.
     */
    public static Map<String, List<ResolveInfo>> getMainLaucherMap(Context context) {
        return getMainLaucherMap(context, true);
    }

    /**
     * Same as the two-argument form, using usage events rather than usage stats.
     */
    public static ActivityManager.RunningTaskInfo getTopRunningTask(Context context) {
        return getTopRunningTask(context, true);
    }

    /**
     * Starts the installer without asking for a result.
     */
    public static void installPackage(Context context, Uri uri) {
        installPackage(context, uri, null);
    }

    /**
     * Groups launcher activities by package name. The LinkedHashMap keeps the order in which each
     * package first appears. With sort on, packages therefore follow label order, and a package
     * with several launcher activities keeps them together under its first entry.
     */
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

                    // An entry whose label is the escaped one, or "phone" in any case, goes before
                    // all others. Two such entries fall through to the name comparison.
                    boolean phone1 = appName1.equals("\uc804\ud654") || appName1.equalsIgnoreCase("phone");
                    boolean phone2 = appName2.equals("\uc804\ud654") || appName2.equalsIgnoreCase("phone");
                    if (phone1 != phone2) return phone1 ? -1 : 1;

                    // The comparison ignores case, so "camera" and "Camera" compare equal. Because
                    // Collections.sort is stable, they keep the order queryIntentActivities
                    // returned.
                    int compare = appName1.compareToIgnoreCase(appName2);

                    return compare;
                }
            });

        Map<String, List<ResolveInfo>> map = new LinkedHashMap<>();
        for (ResolveInfo info : list) {
            List<ResolveInfo> infos = null;
            // The first activity of a package creates its list, and later ones append to it.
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

    /**
     * Returns a task info that names only the package last seen in front, or null when none is
     * found. Both paths read usage data, so without usage access the queries find nothing and the
     * result is null.
     */
    public static ActivityManager.RunningTaskInfo getTopRunningTask(Context context, boolean useEventQuery) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        String packageName = null;
        long time = System.currentTimeMillis();

        if (useEventQuery) {
            // Only the last second is scanned. If no app moved to the foreground within that
            // second, packageName stays null even while an app is showing.
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(time - 1000, time);
            while (usageEvents.hasNextEvent()) {
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                // Later events overwrite earlier ones, so the last foreground event in the window
                // wins.
                if (isForegroundEvent(event)) {
                    packageName = event.getPackageName();
                }
            }
        } else {
            // This uses a ten-second window. After sorting newest first, the entry with the latest
            // last-used time is taken.
            List<UsageStats> appList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 10000, time);
            if (appList != null && !appList.isEmpty()) {
                Collections.sort(appList, recentUseComparator);
                packageName = appList.get(0).getPackageName();
            }
        }

        ActivityManager.RunningTaskInfo runningTaskInfo = null;
        if (packageName != null) {
            runningTaskInfo = new ActivityManager.RunningTaskInfo();
            // The class name is empty, so callers can rely only on the package of topActivity.
            TaskUtils.setTopActivity(runningTaskInfo, new ComponentName(packageName, ""));
        }
        return runningTaskInfo;
    }

    private static class RecentUseComparator implements Comparator<UsageStats> {

        @Override
        public int compare(UsageStats lhs, UsageStats rhs) {
            // Sorts in descending order: a larger last-used time comes first, and equal times
            // compare as 0.
            return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed()) ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
        }
    }


    /**
     * With a request code and an Activity context, the result comes back to that activity.
     * Otherwise the installer starts without a result and the code is ignored.
     */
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

    /**
     * ACTION_VIEW with the package-archive MIME type opens the system installer for the given URI.
     */
    public static Intent getInstallPackageIntent(Uri uri) {
        Intent intent =  new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packagedInfo = null;

        try {
            packagedInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nf) {
            // not installed: return null
        }
        return packagedInfo;
    }

    /**
     * ACTION_DELETE with a package: URI opens the system uninstall prompt for that package.
     */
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

    /**
     * Returns null when the package is missing or its label cannot be read. The error is logged,
     * not thrown.
     */
    public static String geAppLabel(Context context, String pkg) {
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            return geAppLabel(context, appInfo);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    public static String geAppLabel(Context context, ApplicationInfo appInfo) {
        try {
            CharSequence label = context.getPackageManager().getApplicationLabel(appInfo);
            return label != null ? label.toString() : null;
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * Prefers the label of the package's first launcher activity. It uses the application label
     * when the package has none.
     */
    public static String geActLabel(Context context, ApplicationInfo appInfo) {
        final List<ResolveInfo> launchers = getLaunchers(context, appInfo.packageName);
        return geActLabel(context, appInfo, launchers);
    }

    /**
     * Falls back to the application label when the activity is not found, and that label may
     * itself be null.
     */
    public static String geActLabel(Context context, String pkg, String cls) {
        String actLabel;
        final PackageManager pm = context.getPackageManager();
        try {
            final ComponentName cn = new ComponentName(pkg, cls);
            final ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
            actLabel = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("", e);
            actLabel = geAppLabel(context, pkg);
        }
        return actLabel;
    }

    /**
     * With no launchers, the application label is used; otherwise the label of the first launcher.
     */
    public static String geActLabel(Context context, ApplicationInfo appInfo, List<ResolveInfo> launchers) {
        final PackageManager pm = context.getPackageManager();
        return launchers.isEmpty() ? appInfo.loadLabel(pm).toString() : launchers.get(0).loadLabel(pm).toString();
    }

    /**
     * Returns null when the package is missing.
     */
    public static Drawable getAppIcon(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationInfo(pkg, 0).loadIcon(pm);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * Looks only at the first 100 running services.
     */
    public static boolean isServiceAlive(Context context, String pkg, String svcName) {
        return isServiceAlive(context, pkg, svcName, 100);
    }

    /**
     * maxCount caps how many running services are checked, so a match beyond the cap reads as not
     * running. Unlike isServiceRunning, this can check any package.
     */
    public static boolean isServiceAlive(Context context, String pkg, String svcName, int maxCount) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(maxCount);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            if (runningServiceInfo.service.getPackageName().equals(pkg)
                    && runningServiceInfo.service.getClassName().equals(svcName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the activity icon, then the application icon. A null from both is replaced by the
     * default activity icon.
     */
    public static Drawable getAppIcon(Context context, String pkg, String cls) {
        Drawable icon;
        final PackageManager pm = context.getPackageManager();
        try {
            final ComponentName cn = new ComponentName(pkg, cls);
            final ActivityInfo info = pm.getActivityInfo(cn, 0);
            icon = info.loadIcon(pm);
        } catch (Exception e) {
            logger.error("", e);
            icon = getAppIcon(context, pkg);
        }
        // This also covers getAppIcon returning null for a missing package.
        return icon == null ? pm.getDefaultActivityIcon() : icon;
    }

    public static Drawable getAppIcon(Context context, ApplicationInfo appInfo) {
        final List<ResolveInfo> launchers = getLaunchers(context, appInfo.packageName);
        return getAppIcon(context, appInfo, launchers);
    }

    /**
     * With no launchers, the application icon is used; otherwise the icon of the first launcher.
     */
    public static Drawable getAppIcon(Context context, ApplicationInfo appInfo, List<ResolveInfo> launchers) {
        final PackageManager pm = context.getPackageManager();
        return launchers.isEmpty() ? appInfo.loadIcon(pm) : launchers.get(0).loadIcon(pm);
    }

    /**
     * Returns an explicit intent for the activity that resolves as home, or null when none
     * resolves. NEW_TASK is set so the intent can start from a non-activity context.
     */
    public static Intent getDefaultHomeLauncher(Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = context.getPackageManager()
                .resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    resolved.activityInfo.applicationInfo.packageName, resolved.activityInfo.name));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return null;
    }

    /**
     * Lists every activity that can act as home, whether or not one is the default.
     */
    public static List<ResolveInfo> getHomeLaunchers(Context context) {
        List<ResolveInfo> homeLaunchers = null;
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        final PackageManager pm = context.getPackageManager();
        homeLaunchers = pm.queryIntentActivities(homeIntent, 0);
        return homeLaunchers;
    }

    /**
     * Returns an empty list when the package has no launch intent.
     */
    public static List<ResolveInfo> getLaunchers(Context context, String pkg) {
        final PackageManager pm = context.getPackageManager();
        final Intent pkgIntent = pm.getLaunchIntentForPackage(pkg);
        if (pkgIntent == null) {
            return new ArrayList<ResolveInfo>();
        }
        return pm.queryIntentActivities(pkgIntent, 0);
    }

    /**
     * Lists activities that handle the SMS/MMS conversation list type.
     */
    public static List<ResolveInfo> getMessageApps(Context context) {
        List<ResolveInfo> messageApps = null;
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android-dir/mms-sms");
        final PackageManager pm = context.getPackageManager();
        messageApps = pm.queryIntentActivities(intent, 0);
        return messageApps;
    }

    public static List<ResolveInfo> getSettingsApps(Context context) {
        List<ResolveInfo> phoneApps = null;
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        final PackageManager pm = context.getPackageManager();
        phoneApps = pm.queryIntentActivities(intent, 0);
        return phoneApps;
    }

    /**
     * The tel: data only makes the intent match dial handlers. Nothing is dialed, because the
     * intent is only queried.
     */
    public static List<ResolveInfo> getPhoneApps(Context context) {
        List<ResolveInfo> phoneApps = null;
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:01012345678"));
        final PackageManager pm = context.getPackageManager();
        phoneApps = pm.queryIntentActivities(intent, 0);
        return phoneApps;
    }
}
