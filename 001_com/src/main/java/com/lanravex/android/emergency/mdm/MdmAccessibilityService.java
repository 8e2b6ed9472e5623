package com.lanravex.android.emergency.mdm;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.lanravex.android.emergency.security.AppLockManager;

import org.apache.log4j.Logger;

/**
 * 앞에 뜬 앱이 바뀌는 것을 알아내어 MDM 감지기 (MdmService) 와 앱 잠금 (AppLockManager) 에 알린다.
 */
public class MdmAccessibilityService extends AccessibilityService {
	private static final Logger logger = Logger.getLogger(MdmAccessibilityService.class);

	private AppLockManager appLockManager;
	private String lastPackageName;

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		appLockManager = new AppLockManager(this);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
			return;
		}
		String packageName = event.getPackageName().toString();
		if (packageName.equals(lastPackageName)) {
			return;
		}
		lastPackageName = packageName;
		logger.debug("foreground package >> " + packageName);
		MdmService.onForegroundPackage(packageName, event.getClassName() == null ? null : event.getClassName().toString());
		if (appLockManager != null) {
			appLockManager.onForegroundPackage(packageName);
		}
	}

	@Override
	public void onInterrupt() {
	}
}
