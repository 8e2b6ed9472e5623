package com.lanravex.android.emergency.mdm;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lanravex.android.emergency.activity.user.UserReceiverManageFragment;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyStatusMessage;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.service.UserNotificationCenter;

import app.mqtt.MqttClient;
import app.mqtt.ReceiverMqttClient;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.KeyStoreCrypto;
import app.util.PermissionUtils;
import app.util.PrefUtils;
import app.util.ServerTimeUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * MDM (자녀 기기 관리) 서비스: 정책 (Policy) 과 실행 앱 감지기 (AppLockController) 를 들고, 원격 클라이언트 (MdmServiceClient) 에 IBase 로 답한다.
 */
public class MdmService extends Service {
	private static final Logger logger = Logger.getLogger(MdmService.class);

	private static MdmService instance;

	private Policy policy;
	private AppLockController detector;
	private final RemoteCallbackList<IBaseCallback> callbacks = new RemoteCallbackList<>();

	private static final String ACTION = "com.lanravex.android.emergency.mdm.service.";
	private static final String[] ACTIONS = { ACTION + "ACTION_TERMINATE", ACTION + "ACTION_EXECUTE_BASE", ACTION + "ACTION_NATIVE_LOCK_STATUS",
			ACTION + "ACTION_APP_LOCK_PROTECT_DETECTOR_PAUSE", ACTION + "ACTION_APP_LOCK_PROTECT_DETECTOR_RESUME",
			"com.lanravex.android.emergency.service.ACTION_APP_LOCK_PROTECT_DETECTOR_PAUSE",
			"com.lanravex.android.emergency.service.ACTION_APP_LOCK_PROTECT_DETECTOR_RESUME",
			ACTION + "ACTION_SERVICE_PAUSE", ACTION + "ACTION_SERVICE_RESUME" };

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = String.valueOf(intent.getAction());
			if ("com.lanravex.android.emergency.mdm.service.ACTION_TERMINATE".equals(action)) {
				logger.info("mdm service terminated by policy.");
				stopSelf();
			} else if (action.endsWith("ACTION_EXECUTE_BASE")) {
				// 도우미 앱이 지워져 기기를 잠갔다: 잠금 화면도 띄우고 보호자들에게 알린다
				forceLock(context, true);
			} else if (action.endsWith("ACTION_NATIVE_LOCK_STATUS")) {
				logger.info("native lock status >> unlock " + intent.getBooleanExtra("unlock", false));
				if (intent.getBooleanExtra("unlock", false)) {
					forceLock(context, false);
				}
			} else if (action.endsWith("ACTION_APP_LOCK_PROTECT_DETECTOR_PAUSE")) {
				detector.setPaused(true);
			} else if (action.endsWith("ACTION_APP_LOCK_PROTECT_DETECTOR_RESUME")) {
				detector.setPaused(false);
			} else if (action.endsWith("ACTION_SERVICE_PAUSE")) {
				// 보호자가 관리를 멈추었다: 잠금 화면을 내린다
				if (detector.getProtectView() != null && detector.getProtectView().getVisibility() == View.VISIBLE) {
					detector.getProtectView().hide();
				}
			} else if (action.endsWith("ACTION_SERVICE_RESUME")) {
				// 멈춘 동안은 사용 시간에 넣지 않는다
				detector.clearRunningPackageVariable();
			} else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
				// 날이 바뀌었다: 저장된 정책을 오늘로 다시 읽고 잠금 화면에 알린다
				policy.setup();
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION + "ACTION_CHANGED_DATE"));
			}
		}
	};

	// 도우미 앱 감시: 다른 앱의 PACKAGE_* 는 API 26 부터 manifest receiver 로 오지 않아 실행 중에 등록한다
	private final BroadcastReceiver helperReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HelperReceiver.checkAndRestartHelperService(context, intent);
		}
	};

	private final IBase.IBaseStub binder = new IBase.IBaseStub() {
		public void registerCallback(IBaseCallback callback) {
			callbacks.register(callback);
		}

		public void unregisterCallback(IBaseCallback callback) {
			callbacks.unregister(callback);
		}

		public void lockShutdown() {
			// 전원이 꺼지기 전 지금 앱의 사용 시간을 정책에 넣고 보호자에게 알린다
			Policy.RunningPackageInfo info = detector.takeRunningPackageInfo();
			if (info != null) {
				policy.updateRunningPackageUseTimeMillis(info.getPackageName(), info.getUseTime());
				saveUseTime();
			}
			UsageStatDao.updateUsageStatApp(MdmService.this, today(), policy.getRunningPackageMap());
			sendToReceivers(MdmService.this, new DeviceMdmNotifyStatusMessage(DeviceSession.getDeviceId(MdmService.this), DeviceMdmNotifyStatusMessage.NOTIFICATION_ID_DEVICE_SHUTDOWN));
		}

		public boolean isPolicyProcessed() {
			return policy.isProcessed();
		}

		public long getRemainTime() {
			return policy.getRemainTimeMillis();
		}

		public UsageRecord[] getCurrentUsageStats() {
			return UsageStatDao.getUsageStats(MdmService.this, today()).toArray(new UsageRecord[0]);
		}

		public UsageRecord getCurrentUsageStat(int deviceType) {
			List<UsageRecord> stats = UsageStatDao.getUsageStats(MdmService.this, today(), deviceType);
			return stats.isEmpty() ? null : stats.get(0);
		}
	};

	// 오늘 쓴 시간: 같은 날 정책을 다시 받거나 서비스가 다시 떠도 이어 간다 (Policy.setup 이 읽는다)
	void saveUseTime() {
		PrefUtils.put(this, "policyUseTimeMillis", policy.getUseTimeMillis());
		PrefUtils.put(this, "policyRunningPackages", new Gson().toJson(policy.getRunningPackageMap()));
		UsageStatDao.updateUsageStatUseTime(this, today(), 1, policy.getUseTimeMillis());
	}

	private String today() {
		return DateUtils.getDateTime("yyyyMMdd", ServerTimeUtils.getMdmServerTimeCalendar(this).getTime());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(UserNotificationCenter.MDM_NOTIFICATION_ID, new UserNotificationCenter(this, receiver).createMdmNotification());
		policy = Policy.createPolicy(this);
		detector = new AppLockController(this);
		instance = this;
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_DATE_CHANGED), RECEIVER_NOT_EXPORTED);

		IntentFilter helperFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		helperFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		helperFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		helperFilter.addDataScheme("package");
		registerReceiver(helperReceiver, helperFilter, RECEIVER_NOT_EXPORTED);

		// 재부팅 뒤 도우미 앱은 본 앱이 띄워 주기를 기다린다 (API 26 부터)
		if (DeviceSession.isMdmRegistered(this)) {
			HelperReceiver.startUp(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		unregisterReceiver(helperReceiver);
		callbacks.kill();
		if (detector.getProtectView() != null) {
			detector.getProtectView().destroy();
		}
		super.onDestroy();
	}

	public static MdmService getInstance() {
		return instance;
	}

	public Policy getPolicy() {
		return policy;
	}

	public AppLockController getDetector() {
		return detector;
	}

	// 접근성 서비스가 알려 주는 앞에 뜬 앱
	static void onForegroundPackage(String packageName, String className) {
		MdmService service = instance;
		if (service != null) {
			service.detector.onForegroundPackage(packageName, className);
		}
	}

	/**
	 * 이 기기의 MDM 권한 상태 (기기 관리자, 사용 정보 접근, 접근성, 배터리 최적화) 를 보호자들에게 보낸다.
	 */
	public static void getPermissionsAndSyncRequest(Context context) {
		int permissions = 0;
		if (!PermissionUtils.isDeviceAdminActive(context, AdminReceiver.class)) {
			permissions |= 1;
		}
		if (!PermissionUtils.isGrantedUsageAccessSettings(context)) {
			permissions |= 2;
		}
		if (!PermissionUtils.isAccessibilitySettingsOn(context, MdmAccessibilityService.class)) {
			permissions |= 4;
		}
		if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName())) {
			permissions |= 8;
		}
		DeviceMdmNotifyStatusMessage message = new DeviceMdmNotifyStatusMessage(DeviceSession.getDeviceId(context), DeviceMdmNotifyStatusMessage.TYPE_SYNC_PERMISSIONS);
		message.setPermissions(permissions);
		logger.info("sync permissions >> " + permissions);
		sendToReceivers(context, message);
	}

	/**
	 * 보호자의 강제 잠금 (cmd 35, 1) / 해제 (2): 정책에 넣고 잠금 화면을 띄우거나 내린 뒤 보호자들에게 알린다.
	 */
	public static void forceLock(Context context, boolean lock) {
		MdmService service = instance;
		if (service == null) {
			logger.warn("mdm service is not running. force lock ignored.");
			return;
		}
		service.policy.setForceLock(lock);
		FrameViewer view = service.detector.getProtectView();
		if (view != null && lock) {
			view.show();
		} else if (view != null) {
			view.hide();
		}
		sendToReceivers(context, new DeviceMdmNotifyMessage(DeviceSession.getDeviceId(context),
				lock ? DeviceMdmNotifyMessage.NOTIFICATION_ID_FORCE_LOCK : DeviceMdmNotifyMessage.NOTIFICATION_ID_FORCE_UNLOCK));
	}

	public static void sendToReceivers(Context context, Object message) {
		ReceiverMqttClient client = UserMainService.getMqttClient();
		String json = PrefUtils.get(context).getString("receiversInfoJson", null);
		if (client == null || json == null) {
			logger.warn("mdm notify not sent: no connection or no receivers.");
			return;
		}
		for (UserReceiverManageFragment.BaseReceiverVo vo : new Gson().fromJson(json, UserReceiverManageFragment.BaseReceiverVo[].class)) {
			client.publish("/receiver/" + vo.getReceiverId() + "_" + vo.getPublishId(), MqttClient.QOS_1, message);
		}
	}

	/**
	 * 도우미 앱이 지워지면 기기 잠금 비밀번호를 정책의 마스터 키로 걸고 화면을 잠근다.
	 */
	public static void setNativeLockPassword(Context context) {
		String masterKey = PrefUtils.get(context).getString("masterKey", null);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (masterKey == null || !dpm.isAdminActive(new ComponentName(context, AdminReceiver.class))) {
			logger.warn("native lock password is not set.");
			return;
		}
		try {
			dpm.resetPassword(KeyStoreCrypto.decrypt(context, "AliasDeviceToken", masterKey), 0);
			dpm.lockNow();
		} catch (SecurityException e) {
			logger.error("", e);
		}
	}
}
