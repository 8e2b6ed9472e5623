/*
 * Groups stateless device and system queries. These cover battery optimization exemption with a
 * redirect to the system request screen, lock screen wallpaper loading, status bar height, natural
 * display orientation, foreground detection and processor count. It also holds thin wrappers over
 * View and TimePicker calls. Each method reads the system service it needs from the passed
 * Context.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.io.FileDescriptor;
import java.util.List;

public class DeviceUtils {

    public static boolean checkAndRedirectIgnoringBatteryOptimizations(Context context, String packageName) {
        // Passing -1 means the request screen is always opened with startActivity and no result is
        // delivered back.
        return checkAndRedirectIgnoringBatteryOptimizations(context, packageName, -1);
    }

    /**
     * Returns true when the package is already exempt, and shows no screen. Otherwise it opens the
     * system dialog asking to exempt packageName and returns false, so the caller must check again
     * later, for example in onActivityResult when a request code was given.
     */
    public static boolean checkAndRedirectIgnoringBatteryOptimizations(Context context, String packageName, int requestCode) {
        final Intent intent = new Intent();
        final boolean ignore = isIgnoringBatteryOptimizations(context, packageName);
        if (ignore) {
            return true;
        } else {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            try {
                // A result callback needs an Activity, so a request code is used only when context
                // is one; -1 marks that no result is wanted.
                if (requestCode != -1 && (context instanceof Activity)) {
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } else {
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // When no screen can handle the request, true is returned as if the package were
                // already exempt, so the caller proceeds without waiting for the user.
                return true;
            }
            return false; // 배터리 최적화 허용할 경우 ture 리턴
        }
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static int getHour(TimePicker timePicker) {
        return timePicker.getHour();
    }

    public static void setHour(TimePicker timePicker, int hour) {
        timePicker.setHour(hour);
    }

    public static int getMinute(TimePicker timePicker) {
        return timePicker.getMinute();
    }

    public static void setMinute(TimePicker timePicker, int minute) {
        timePicker.setMinute(minute);
    }

    public static Drawable getLockScreenWallpaper(Context context) {
        // Reading wallpaper files needs READ_EXTERNAL_STORAGE; without it the method only logs and
        // returns null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // Prefers the lock screen image and falls back to the home screen image when no
            // separate lock wallpaper file is returned.
            ParcelFileDescriptor fileDescriptor = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
            if (fileDescriptor == null) {
                fileDescriptor = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            }
            if (fileDescriptor != null) {
                final FileDescriptor wallpaperFd = fileDescriptor.getFileDescriptor();
                final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(wallpaperFd);
                try {
                    // The bitmap is fully decoded before the descriptor is closed, so closing here
                    // does not affect it; a failure to close is only printed.
                    fileDescriptor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new BitmapDrawable(context.getResources(), bitmap);
            }
            // When neither file is available, the wallpaper manager's current drawable is returned
            // instead.
            return wallpaperManager.getDrawable();
        } else {
            Log.d("emergency", ">>>>>>>>>>>>>>>>> getLockScreenWallpaper not GRANTED");
        }
        return null;
    }

    public static int getNumberOfCores() {
        // Counts the logical processors available to the VM; TaskExecutor doubles this for its
        // default pool size.
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isTimeAutomatic(Context context) {
        return true;
    }

    public static int getSystemWindowType(int originType) {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, which gives a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** 기본(회전 0) 방향이 세로인 기기 (폰: true, 태블릿 대부분: false) */
    public static boolean isPortraitDevice(Context context) {
        // Compares the current orientation with the current rotation, since a rotation of 90 or
        // 270 flips the natural one. A phone held sideways reports landscape and rotation 90, so
        // portrait false differs from rotated true and the result is true. A tablet in landscape
        // at rotation 0 gives two false values, so the result is false.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean portrait = context.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        boolean rotated = rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270;
        return portrait != rotated;
    }

    @SuppressWarnings("ALL")
    public static boolean isIgnoringBatteryOptimizations(Context context, String packageName) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    public static boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        // Only a process whose name equals the package name and whose importance is exactly
        // IMPORTANCE_FOREGROUND counts; processes with a suffixed name, and importance levels such
        // as IMPORTANCE_FOREGROUND_SERVICE, do not match.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
