package app.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks for overlay, accessibility, device admin and usage-access permissions.
 */
public class PermissionUtils {

    private static final Logger logger = Logger.getLogger(PermissionUtils.class);

    /**
     * Ask the user if they want to enable "draw over other apps".
     * Returns true if already allowed, otherwise opens the settings screen and returns false.
     */
    public static boolean checkDrawOverlay(Activity activity, int requestCode) {
        // The settings screen reports back through onActivityResult with requestCode. Check
        // isDrawOverlay again there rather than relying on the result code.
        if (!isDrawOverlay(activity)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
            return false;
        }
        return true;
    }

    /**
     * True when any enabled spoken-feedback accessibility service belongs to this app. Services
     * with other feedback types are not seen.
     */
    public static boolean isAccessibilityServiceOn(Context context) {
        List<AccessibilityServiceInfo> accessibilityServices = ((AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE)).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (int i = 0 ; i < accessibilityServices.size(); i++) {
            AccessibilityServiceInfo info = accessibilityServices.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    // To check if service is enabled
    public static boolean isAccessibilitySettingsOn(Context context, Class accessibilityClass) {
        String canonicalName = accessibilityClass.getName();
        final String service = context.getPackageName() + "/" +  canonicalName;
        // Stays 0 when the setting is missing, which is treated as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            logger.debug("accessibilityEnabled = " + accessibilityEnabled + " >> " + service);
        } catch (Settings.SettingNotFoundException e) {
            logger.error("Error finding setting, default accessibility to not found: "+ e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            logger.debug("***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                // The setting is a colon-separated list of package/class entries, compared without
                // case. For package "a.b" and class "a.b.S", the entry sought is "a.b/a.b.S".
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();

                    logger.debug("-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase(service)) {
                        logger.debug("We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            logger.debug("***ACCESSIBILIY IS DISABLED***");
        }

        return false;
    }

    /**
     * Convenience method in order to determine if the given device admin component is active
     */
    public static boolean isDeviceAdminActive(Context context, Class<?> c) {
        ComponentName cn = new ComponentName(context, c);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(cn);
    }

    /**
     * Check if we have SYSTEM_ALERT_WINDOW permission
     */
    public static boolean isDrawOverlay(Context context) {
        return Settings.canDrawOverlays(context);
    }


    /**
     * Infers usage access from a non-empty query over all history. A device with no recorded
     * usage, or any exception, also reads as not granted.
     */
    public static boolean isGrantedUsageAccessSettings(Context context) {
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Querying from 0 to now covers every recorded daily bucket.
            List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, time);
            if (appList.isEmpty()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.error("", e);
        }

        return false;
    }

}
