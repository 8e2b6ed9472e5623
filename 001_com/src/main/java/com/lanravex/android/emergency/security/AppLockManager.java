package com.lanravex.android.emergency.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.AdminReceiver;
import com.lanravex.android.emergency.mdm.Policy;

import app.config.LayoutRes;
import app.util.PermissionUtils;

import org.apache.log4j.Logger;

/**
 * 앱 잠금: 앞에 뜬 앱이 잠금 목록 (app_lock) 에 있으면 비밀번호 화면 (LockScreenView) 을 띄운다.
 */
public class AppLockManager {
    private static final Logger logger = Logger.getLogger(AppLockManager.class);

    public static class LockedPackage extends Policy.PackageRule {
        private String label;
        private boolean fakeForceStopEnabled;

        public LockedPackage(String packageName, String className) {
            super(packageName, className);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isFakeForceStopEnabled() {
            return fakeForceStopEnabled;
        }

        public void setFakeForceStopEnabled(boolean fakeForceStopEnabled) {
            this.fakeForceStopEnabled = fakeForceStopEnabled;
        }
    }

    public static class LockedApp extends LockedPackage {
        public LockedApp(String packageName, String className) {
            super(packageName, className);
        }
    }

    private final Context context;
    private LockScreenView lockScreenView;
    private long lastLaunchedTime;
    private boolean forceLock;
    private String lockPassedRunningPackageName;
    private boolean passedLockScreenOn;

    public AppLockManager(Context context) {
        this.context = context;
    }

    // 앞에 뜬 앱이 바뀔 때마다 불린다 (MdmAccessibilityService)
    public void onForegroundPackage(String packageName) {
        if (!FileLockUtils.isAppProtectorEnabled(context) || !PermissionUtils.isDrawOverlay(context)) {
            return;
        }
        if (packageName.equals(lockPassedRunningPackageName) && !forceLock) {
            return;
        }
        if (!passedLockScreenOn) {
            // 다른 앱으로 가면 통과한 앱도 다시 잠근다 (화면이 켜져 있는 동안 통과 유지 설정이 아니면)
            lockPassedRunningPackageName = null;
        }
        if (EmergencyDatabaseDao.getAppLock(context, packageName) == null) {
            return;
        }
        logger.info("app lock >> " + packageName);
        if (lockScreenView == null) {
            lockScreenView = new LockScreenView(context, LayoutRes.view_security_app_lock_password, this);
        }
        lockScreenView.update(packageName);
        lockScreenView.show();
    }

    public long getLastLaunchedTime() {
        return lastLaunchedTime;
    }

    public boolean isGrantedUsageAccess() {
        return PermissionUtils.isGrantedUsageAccessSettings(context);
    }

    public void setForceLock(boolean forceLock) {
        this.forceLock = forceLock;
    }

    public void setLockPassedRunningPackageName(String packageName) {
        this.lockPassedRunningPackageName = packageName;
        this.lastLaunchedTime = SystemClock.elapsedRealtime();
    }

    public void setPassedLockScreenOn(boolean passedLockScreenOn) {
        this.passedLockScreenOn = passedLockScreenOn;
    }

    public void setUserPresent(boolean userPresent) {
        if (userPresent) {
            // 잠금 화면이 닫히고 앱으로 돌아왔다: 그때부터 다시 잰다
            this.lastLaunchedTime = SystemClock.elapsedRealtime();
        }
    }

    public void nativeScreenLock() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isAdminActive(new ComponentName(context, AdminReceiver.class))) {
            dpm.lockNow();
        }
    }
}
