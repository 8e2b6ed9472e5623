package com.lanravex.android.emergency.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.provider.CallLog;

import com.lanravex.android.emergency.R;

import app.util.PermissionUtils;
import app.util.ServerTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * MDM 실행 앱 감지기: 앞에 뜬 앱을 정책 (사용 시간, 허용 앱) 에 비추어 보고 잠금 화면 (FrameViewer) 을 띄운다.
 */
public class AppLockController {
	private static final Logger logger = Logger.getLogger(AppLockController.class);

	public interface PackageDetectListener {
		void onDetect(String previousPackage, String runningPackage, String className, Long time, boolean checkResume);
	}

	public static class WhitePackageEntry {
		private final int type;
		private final String packageName;
		private final Intent intent;
		private final Drawable icon;
		private final String label;

		WhitePackageEntry(int type, String packageName, Intent intent, Drawable icon, String label) {
			this.type = type;
			this.packageName = packageName;
			this.intent = intent;
			this.icon = icon;
			this.label = label;
		}

		/** 1 전화, 2 메시지, 0 그 밖의 앱 */
		public int getType() {
			return type;
		}

		public String getPackageName() {
			return packageName;
		}

		public Intent getIntent() {
			return intent;
		}

		public Drawable getIcon() {
			return icon;
		}

		public String getLabel() {
			return label;
		}
	}

	private final MdmService service;
	private final RunningPackageTracker tracker;
	private FrameViewer protectView;
	private final List<WhitePackageEntry> whitePackageList = new ArrayList<>();
	private final List<WhitePackageEntry> updateWhitePackageList = new ArrayList<>();
	private boolean updateWhitePackages;
	private long lastLaunchedTime;
	private boolean userPresent = true;
	private boolean paused;
	private String blockedPackage;
	private String blockedClassName;

	public AppLockController(MdmService service) {
		this.service = service;
		PackageDetectListener lockListener = (previous, runningPackage, className, time, checkResume) -> {
			logger.info("lock >> " + runningPackage);
			getProtectView().update(runningPackage);
			getProtectView().show();
		};
		this.tracker = new RunningPackageTracker(this, lockListener) {
			@Override
			public void runningPackageChanged(String lastRunningPackage, String aim) {
				updateRunningPackage(aim, ServerTimeUtils.getMdmServerTimeMillis(service));
				service.saveUseTime();
			}

			@Override
			public void destory() {
				setRunning(false);
			}
		};
		updateWhiteListApps(getPolicy().getWhitePackageMap());
	}

	// 앞에 뜬 앱이 바뀔 때마다 불린다 (MdmAccessibilityService)
	void onForegroundPackage(String packageName, String className) {
		if (getPolicy().isServicePause() || paused) {
			return;
		}
		if (!userPresent) {
			// 화면이 꺼져 있던 시간은 사용 시간에 넣지 않는다
			userPresent = true;
			tracker.resetStartTime();
		}
		if (protectView != null && !packageName.equals(protectView.getRunningPackageName())) {
			// 다른 앱이 앞에 왔다 (잠금 화면이 아직 사라지는 중이어도): 잠갔던 앱을 다시 열면 다시 잠근다
			protectView.clearRunningPackageName();
		}
		if (getPolicy().isProcessed()) {
			// 정책 (사용 시간) 이 오기 전에는 시간을 재지 않는다
			tracker.runningPackageChanged(null, packageName);
		}
		if (getPolicy().isForceLock() && !getPolicy().isForceLockAllowedPackage(packageName)) {
			tracker.detectPackage(packageName);
		} else if (getPolicy().isNotAllowedPackage(packageName, className)) {
			// 보호자가 막은 앱
			blockedPackage = packageName;
			blockedClassName = className;
			tracker.detectPackage(packageName);
		}
	}

	// 보호자가 막은 앱이라 잠갔는가 (잠금 화면을 밀어서 풀 수 없다)
	public boolean isBlockedPackage(String packageName) {
		return packageName != null && packageName.equals(blockedPackage) && getPolicy().isNotAllowedPackage(blockedPackage, blockedClassName);
	}

	// 앱 잠금 감지 멈춤/다시 시작 (MDM 설정, 파일 잠금이 다른 화면을 여는 동안)
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public Policy getPolicy() {
		return service.getPolicy();
	}

	public FrameViewer getProtectView() {
		if (protectView == null && isCanDrawOverlay()) {
			protectView = new FrameViewer(service, R.layout.view_mdm_app_lock_controller, this);
		}
		return protectView;
	}

	public Context getContext() {
		return service;
	}

	public boolean isCanDrawOverlay() {
		return PermissionUtils.isDrawOverlay(service);
	}

	public boolean isGrantedUsageAccess() {
		return PermissionUtils.isGrantedUsageAccessSettings(service);
	}

	public boolean isScreenOn() {
		return ((PowerManager) service.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public long getLastLaunchedTime() {
		return lastLaunchedTime;
	}

	public void setLastLaunchedTime(long lastLaunchedTime) {
		this.lastLaunchedTime = lastLaunchedTime;
	}

	public List<WhitePackageEntry> getWhitePackageList() {
		return whitePackageList;
	}

	public List<WhitePackageEntry> getUpdateWhitePackageList() {
		updateWhitePackages = false;
		return updateWhitePackageList;
	}

	public boolean isUpdateWhitePackages() {
		return updateWhitePackages;
	}

	// 잠금 화면에 보일 허용 앱 목록 (실행할 수 있는 앱만)
	public void updateWhiteListApps(Map<String, Policy.WhitePackage> whitePackageMap) {
		PackageManager pm = service.getPackageManager();
		List<WhitePackageEntry> entries = new ArrayList<>();
		for (Policy.WhitePackage wp : whitePackageMap.values()) {
			Intent launch = pm.getLaunchIntentForPackage(wp.getPackageName());
			if (launch == null || wp.isSuperior()) {
				continue;
			}
			int type = "phone".equals(wp.getDefaultType()) ? 1 : "message".equals(wp.getDefaultType()) ? 2 : 0;
			try {
				ApplicationInfo info = pm.getApplicationInfo(wp.getPackageName(), 0);
				entries.add(new WhitePackageEntry(type, wp.getPackageName(), launch, pm.getApplicationIcon(info), String.valueOf(pm.getApplicationLabel(info))));
			} catch (PackageManager.NameNotFoundException e) {
				logger.warn("not installed >> " + wp.getPackageName());
			}
		}
		synchronized (updateWhitePackageList) {
			updateWhitePackageList.clear();
			updateWhitePackageList.addAll(entries);
			updateWhitePackages = true;
		}
	}

	public Intent getCallLogIntent(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
		intent.setPackage(packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	Policy.RunningPackageInfo takeRunningPackageInfo() {
		return tracker.takeRunningPackageInfo();
	}

	public void clearRunningPackageVariable() {
		tracker.clearRunningPackageVariable();
		if (protectView != null) {
			protectView.clearRunningPackageName();
		}
	}

	public void setUserPresent(boolean userPresent) {
		this.userPresent = userPresent;
	}

	// 잠금 화면을 오래 두면 화면을 끈다
	public void screenOff() {
		userPresent = false;
		DevicePolicyManager dpm = (DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm.isAdminActive(new ComponentName(service, AdminReceiver.class))) {
			dpm.lockNow();
		}
	}
}
