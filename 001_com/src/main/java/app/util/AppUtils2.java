package app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AppUtils2 {
    private final static Logger logger = Logger.getLogger(AppUtils2.class);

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

    public static String geActLabel(Context context, ApplicationInfo appInfo) {
        final List<ResolveInfo> launchers = getLaunchers(context, appInfo.packageName);
        return geActLabel(context, appInfo, launchers);
    }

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

    public static String geActLabel(Context context, ApplicationInfo appInfo, List<ResolveInfo> launchers) {
        final PackageManager pm = context.getPackageManager();
        return launchers.isEmpty() ? appInfo.loadLabel(pm).toString() : launchers.get(0).loadLabel(pm).toString();
    }

    public static Drawable getAppIcon(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationInfo(pkg, 0).loadIcon(pm);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    public static boolean isServiceAlive(Context context, String pkg, String svcName) {
        return isServiceAlive(context, pkg, svcName, 100);
    }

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
        return icon == null ? pm.getDefaultActivityIcon() : icon;
    }

    public static Drawable getAppIcon(Context context, ApplicationInfo appInfo) {
        final List<ResolveInfo> launchers = getLaunchers(context, appInfo.packageName);
        return getAppIcon(context, appInfo, launchers);
    }

    public static Drawable getAppIcon(Context context, ApplicationInfo appInfo, List<ResolveInfo> launchers) {
        final PackageManager pm = context.getPackageManager();
        return launchers.isEmpty() ? appInfo.loadIcon(pm) : launchers.get(0).loadIcon(pm);
    }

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

    public static List<ResolveInfo> getHomeLaunchers(Context context) {
        List<ResolveInfo> homeLaunchers = null;
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        final PackageManager pm = context.getPackageManager();
        homeLaunchers = pm.queryIntentActivities(homeIntent, 0);
        return homeLaunchers;
    }

    public static List<ResolveInfo> getLaunchers(Context context, String pkg) {
        final PackageManager pm = context.getPackageManager();
        final Intent pkgIntent = pm.getLaunchIntentForPackage(pkg);
        if (pkgIntent == null) {
            return new ArrayList<ResolveInfo>();
        }
        return pm.queryIntentActivities(pkgIntent, 0);
    }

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

    public static List<ResolveInfo> getPhoneApps(Context context) {
        List<ResolveInfo> phoneApps = null;
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:01012345678"));
        final PackageManager pm = context.getPackageManager();
        phoneApps = pm.queryIntentActivities(intent, 0);
        return phoneApps;
    }
}
