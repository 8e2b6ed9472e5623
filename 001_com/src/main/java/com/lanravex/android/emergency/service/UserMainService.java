package com.lanravex.android.emergency.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.lanravex.android.emergency.activity.BaseService;
import com.lanravex.android.emergency.activity.ChatActivity;
import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;
import com.lanravex.android.emergency.activity.safearea.SafeAreaViewerActivity;
import com.lanravex.android.emergency.activity.user.TextReportDialogFragment;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverDeviceLocationAlarmActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.MdmService;
import com.lanravex.android.emergency.mdm.SyncTaskInstalledApplication;
import com.lanravex.android.emergency.mqtt.message.BeginEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import com.lanravex.android.emergency.mqtt.message.ChangeCameraParametersMessage;
import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.ClientEndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmExecuteMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyLocationMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.EmergencyCallProcHeartBeatMessage;
import com.lanravex.android.emergency.mqtt.message.EndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LiveOnPublishMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverDeviceLocationAccessMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ReqDeviceMdmSyncInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.ReqDeviceMdmSyncPolicyMessage;
import com.lanravex.android.emergency.mqtt.message.SelectedReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ServiceValidMessage;
import com.lanravex.android.emergency.mqtt.message.ShakenMessage;
import com.lanravex.android.emergency.mqtt.message.ShakenResultMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.lanravex.android.emergency.mqtt.message.StopLiveStreamingMessage;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import app.config.ConfigResourceIds;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.RawResourceIds;
import app.config.StringRes;
import app.emergency.support.EmergencyCallWidget;
import app.emergency.support.IntegrationBroadcaster;
import app.emergency.support.LayoutParamsBuilder;
import app.emergency.support.WorkScheduler;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.mqtt.CallProcListener;
import app.mqtt.EmergencyMessageListener;
import app.mqtt.MqttClient;
import app.mqtt.ReceiverMessageListener;
import app.mqtt.ReceiverMqttClient;
import app.audio.ScreamDetector;
import app.model.FriendInfo;
import app.util.AlarmUtils;
import app.util.AppHelper;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.EmergencyUtils;
import app.util.GeoUtils;
import app.util.LocationTracker;
import app.util.NotificationUtils;
import app.util.PrefUtils;
import app.velveto.LiveStreamer;

/**
 * 사용자(피보호자) foreground service.
 * MQTT 연결, 비상호출(SOS), 위치 응답, 안심귀가/위치공유 메시지 전송, 보호자 연동 메시지 중계.
 */
public class UserMainService extends BaseService implements EmergencyMessageListener, ReceiverMessageListener, MqttClient.StatusListener {
    private static final Logger log = Logger.getLogger(UserMainService.class);

    public static final long EMERGENCY_CALL_PROC_HEARTBEAT_INTERVAL = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);

    // 흔들기: 2.7G 이상의 움직임이 3초 안에 3번 (0.5초 안의 움직임은 한 번)
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_SLOP_MS = 500;
    private static final long SHAKE_RESET_MS = 3000;

    private static final long PING_WORK_INITIAL_DELAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    public enum AlarmType {
        Ping,
        SafeAreaCheck
    }

    public static final String ACTION_EXECUTE_EMERGENCY_CALL = "com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL";
    public static final String ACTION_EMERGENCY_CALL_STATUS = "com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS";
    public static final String ACTION_EMERGENCY_CALL_CANCEL = "com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_CANCEL";
    public static final String ACTION_SEND_SAFE_RETURN_MESSAGE = "com.lanravex.android.emergency.service.ACTION_SEND_SAFE_RETURN_MESSAGE";
    public static final String ACTION_SEND_SHARE_LOCATION_MESSAGE = "com.lanravex.android.emergency.service.ACTION_SEND_SHARE_LOCATION_MESSAGE";
    public static final String ACTION_SEND_CHAT_MESSAGE = "com.lanravex.android.emergency.service.ACTION_SEND_CHAT_MESSAGE";
    public static final String ACTION_BEGIN_SINGLE_LOCATION_ACCESS = "com.lanravex.android.emergency.service.ACTION_BEGIN_SINGLE_LOCATION_ACCESS";
    public static final String ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS = "com.lanravex.android.emergency.service.ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS";
    public static final String ACTION_TEXT_REPORT_SEND_SMS = "com.lanravex.android.emergency.service.ACTION_TEXT_REPORT_SEND_SMS";
    public static final String ACTION_RECEIVER_INTEGRATION_SUBSCRIBE = "com.lanravex.android.emergency.service.ACTION_RECEIVER_INTEGRATION_SUBSCRIBE";
    public static final String ACTION_RECEIVER_INTEGRATION_UNSUBSCRIBE = "com.lanravex.android.emergency.service.ACTION_RECEIVER_INTEGRATION_UNSUBSCRIBE";
    public static final String ACTION_CHANGED_ORGANIZATION = "com.lanravex.android.emergency.service.ACTION_CHANGED_ORGANIZATION";
    public static final String ACTION_HIDDEN_SERVICE_NOTIFICATION = "com.lanravex.android.emergency.service.ACTION_HIDDEN_SERVICE_NOTIFICATION";
    public static final String ACTION_PLAY_SIGNAL_REQ_STATUS = "com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_REQ_STATUS";
    public static final String ACTION_PLAY_SIGNAL_REQ_STOP = "com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_REQ_STOP";
    public static final String ACTION_PING = "com.lanravex.android.emergency.service.ACTION_PING";
    public static final String ACTION_CHECK_SAFE_AREA_START = "com.lanravex.android.emergency.service.ACTION_CHECK_SAFE_AREA_START";
    public static final String ACTION_CHECK_SAFE_AREA_START_STOP_DAY = "com.lanravex.android.emergency.service.ACTION_CHECK_SAFE_AREA_START_STOP_DAY";
    public static final String ACTION_SAFE_AREA_SHOW_VIEWER = "com.lanravex.android.emergency.service.ACTION_SAFE_AREA_SHOW_VIEWER";
    public static final String ACTION_EXECUTE_DEVICE_LOCATION_ALARM = "com.lanravex.android.emergency.service.ACTION_EXECUTE_DEVICE_LOCATION_ALARM";
    public static final String ACTION_SAFE_AREA_CONNECT = "com.lanravex.android.emergency.service.ACTION_SAFE_AREA_CONNECT";
    public static final String ACTION_BEGIN_SAFERETURN = "com.lanravex.android.emergency.service.ACTION_BEGIN_SAFERETURN";
    public static final String ACTION_FINISH_SAFERETURN = "com.lanravex.android.emergency.service.ACTION_FINISH_SAFERETURN";
    public static final String ACTION_ALWAYS_ON_SCREAM_MODE_CHANGED = "com.lanravex.android.emergency.service.ACTION_ALWAYS_ON_SCREAM_MODE_CHANGED";
    public static final String ACTION_ALWAYS_ON_SHAKEN_MODE_CHANGED = "com.lanravex.android.emergency.service.ACTION_ALWAYS_ON_SHAKEN_MODE_CHANGED";
    public static final String ACTION_BASE_NOTIFICATION_RE_NOTIFICATION = "com.lanravex.android.emergency.service.ACTION_BASE_NOTIFICATION_RE_NOTIFICATION";
    public static final String ACTION_INVALID_SERVICE = "com.lanravex.android.emergency.service.ACTION_INVALID_SERVICE";

    public static final String ACTION_USER_SERVICE_LOADED = "com.lanravex.android.emergency.service.ACTION_USER_SERVICE_LOADED";
    public static final String ACTION_SERVICE_CONNECTION_STATUS = "com.lanravex.android.emergency.service.ACTION_SERVICE_CONNECTION_STATUS";
    public static final String ACTION_VALID_SERVICE_RESULT = "com.lanravex.android.emergency.service.ACTION_VALID_SERVICE_RESULT";
    public static final String ACTION_PLAY_SIGNAL_STARTED = "com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STARTED";
    public static final String ACTION_PLAY_SIGNAL_STOPPED = "com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STOPPED";
    public static final String ACTION_PLAY_SIGNAL_RES_STATUS = "com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_RES_STATUS";
    public static final String ACTION_USER_SHARE_LOCATION_SYNC = "com.lanravex.android.emergency.ACTION_USER_SHARE_LOCATION_SYNC";
    public static final String ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT = "com.lanravex.android.emergency.ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT";
    public static final String ACTION_SELETED_RECEIVER = "com.lanravex.android.emergency.ACTION_SELETED_RECEIVER";

    private static UserMainService instance;

    private EmergencyApplication application;

    private ReceiverMqttClient mqttClient;

    private UserNotificationCenter notificationCenter;

    private LiveStreamer liveStreamer;

    private BeginLiveStreamingMessage liveMessage;

    private LocationTracker callLocationTracker;

    private MediaPlayer signalPlayer;

    private EmergencyCallWidget callWidget;

    private ScreamDetector screamDetector;

    private boolean shakenDetecting;

    // 안심귀가 / 위치공유 진행 중
    private boolean safeReturnRunning;

    private String deviceId;

    // 진행 중인 비상호출 uid (없으면 null)
    private String emergencyCallUid;

    private boolean emergencyCallRequesting;

    // 보호자/관제 센터가 관제 중 (cmd 10)
    private boolean emergencyCallControlled;

    private boolean loaded;

    // 보호자 화면(CallEmergencyView)이 없을 때 /device/emergency/call/{uid} 메시지를 받는 기본 listener
    private final CallProcListener defaultCallProcListener = new CallProcListener() {
        @Override
        public void onLiveOnPublishMessage(LiveOnPublishMessage message) {
        }

        @Override
        public void onLocationAccessResult(LocationAccessResultMessage message) {
        }

        @Override
        public void onHeartBeatMessage(EmergencyCallProcHeartBeatMessage message) {
            // 관제 heartbeat 에 client heartbeat 로 응답
            if (message.getType() == EmergencyCallProcHeartBeatMessage.TYPE_CONTROL && isCurrentCall(message.getUid())) {
                EmergencyCallProcHeartBeatMessage reply = new EmergencyCallProcHeartBeatMessage(deviceId);
                reply.setUid(message.getUid());
                reply.setType(EmergencyCallProcHeartBeatMessage.TYPE_CLIENT);
                mqttClient.publish(getEmergencyCallTopic(message.getUid()), MqttClient.QOS_0, reply);
            }
        }

        @Override
        public void onForceStopEmergencyCallProcMessage(ForceStopEmergencyCallProcMessage message) {
        }

        @Override
        public void onClientEndEmergencyCallProcMessage(ClientEndEmergencyCallProcMessage message) {
        }

        @Override
        public void onChatMessage(ChatMessage message) {
        }
    };

    private final SensorEventListener shakenListener = new SensorEventListener() {
        private long lastShakeTime;
        private int shakeCount;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            long now = TimeUnit.MILLISECONDS.convert(event.timestamp, TimeUnit.NANOSECONDS);
            if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_GRAVITY || now - lastShakeTime < SHAKE_SLOP_MS) {
                return;
            }
            if (now - lastShakeTime > SHAKE_RESET_MS) {
                shakeCount = 0;
            }
            lastShakeTime = now;
            if (++shakeCount >= SHAKE_COUNT) {
                shakeCount = 0;
                log.info("shaken. emergency call.");
                executeEmergencyCall(EmergencyUtils.CALLTYPE_SHAKEN, false);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log.debug(" user service broadcast action >> " + action);

            if (action.equals(ACTION_EXECUTE_EMERGENCY_CALL)) {
                executeEmergencyCall(intent.getStringExtra("callType"), false);
            } else if (action.equals(ACTION_EMERGENCY_CALL_STATUS)) {
                if (intent.getBooleanExtra("cancel", false)) {
                    finishEmergencyCall(true);
                }
            } else if (PublicBroadcastToaster.isAction(action, ACTION_EMERGENCY_CALL_CANCEL)) {
                cancelEmergencyCall();
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY)) {
                // 설정에서 보내면 (force) 떠 있는 버튼, 알림에서 보내면 2차 알림
                String force = intent.getStringExtra("force");
                if (force != null) {
                    showCallWidget(force.equals("show"));
                } else {
                    notificationCenter.showEmergencySecondNotification();
                }
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_CALL)) {
                notificationCenter.showEmergencySecondStatusNotification(UserNotificationCenter.SecondCallStatus.Request);
                executeEmergencyCall(null, true);
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN)) {
                startSignal(RawResourceIds.sound_siren);
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM)) {
                startSignal(RawResourceIds.sound_scream);
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_CANCEL)) {
                NotificationUtils.cancel(context, UserNotificationCenter.EMERGENCY_SECOND_NOTIFICATION_ID);
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_CONTROL_CLOSE)) {
                // 관제 중 알림의 종료
                cancelEmergencyCall();
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_CHAT)) {
                if (emergencyCallUid != null) {
                    startActivity(new Intent(context, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            } else if (PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_CAMERA)) {
                // 관제 중 알림의 카메라: 송출 중인 카메라의 미리보기 창을 켜고 끈다
                if (liveStreamer != null) {
                    liveStreamer.setCameraPreview(!liveMessage.isCameraPreview());
                }
            } else if (PublicBroadcastToaster.isAction(action, ACTION_BASE_NOTIFICATION_RE_NOTIFICATION)) {
                notificationCenter.updateBaseNotification(UserNotificationCenter.NotificationStatus.None);
            } else if (action.equals(ACTION_SAFE_AREA_CONNECT)) {
                sendSafeAreaConnect(intent);
            } else if (action.equals(ACTION_BEGIN_SAFERETURN) || action.equals(ACTION_FINISH_SAFERETURN)) {
                safeReturnRunning = action.equals(ACTION_BEGIN_SAFERETURN);
                updateScreamDetector();
                updateShakenDetector();
            } else if (action.equals(ACTION_ALWAYS_ON_SCREAM_MODE_CHANGED)) {
                updateScreamDetector();
            } else if (action.equals(ACTION_ALWAYS_ON_SHAKEN_MODE_CHANGED)) {
                updateShakenDetector();
            } else if (action.equals(IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_SYNC_MESSAGE)) {
                // 보호자 화면의 위치 재전송 요청 (cmd 25) 을 상대 기기로
                ShareLocationSyncMessage msg = (ShareLocationSyncMessage) intent.getSerializableExtra("msg");
                mqttClient.publish("/device/p/inbound/" + msg.getDeviceId(), MqttClient.QOS_1, msg);
            } else if (action.equals(ACTION_SEND_SAFE_RETURN_MESSAGE) || action.equals(ACTION_SEND_SHARE_LOCATION_MESSAGE)) {
                sendReceiversMessage(intent);
            } else if (action.equals(ACTION_SEND_CHAT_MESSAGE)) {
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra("msg");
                if (emergencyCallUid != null && msg != null) {
                    mqttClient.publish(getEmergencyCallTopic(emergencyCallUid), MqttClient.QOS_0, msg);
                }
            } else if (action.equals(ACTION_BEGIN_SINGLE_LOCATION_ACCESS)) {
                requestSingleLocation(7, intent.getStringExtra("uid"), getEmergencyCallTopic(intent.getStringExtra("uid")), null);
            } else if (action.equals(ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS)) {
                requestSingleLocation(7, null, null, intent.getStringExtra("sessionId"));
            } else if (action.equals(ACTION_TEXT_REPORT_SEND_SMS)) {
                sendSms(intent.getStringExtra("message"), intent.getStringArrayExtra("lineNumbers"));
            } else if (action.equals(ACTION_RECEIVER_INTEGRATION_SUBSCRIBE)) {
                mqttClient.subscribeReceiver();
            } else if (action.equals(ACTION_RECEIVER_INTEGRATION_UNSUBSCRIBE)) {
                mqttClient.unsubscribeReceiver();
            } else if (action.equals(ACTION_CHANGED_ORGANIZATION)) {
                // 기관 topic 재구독
                mqttClient.netwokOnlineChanged();
            } else if (action.equals(ACTION_HIDDEN_SERVICE_NOTIFICATION)) {
                updateForeground();
            } else if (action.equals(UserNotificationCenter.ACTION_NOTIFICATION_PLAY_SIGNAL)
                    || PublicBroadcastToaster.isAction(action, UserNotificationCenter.ACTION_NOTIFICATION_PLAY_SIGNAL)) {
                if (signalPlayer == null) {
                    startSignal(RawResourceIds.sound_siren);
                } else {
                    stopSignal();
                }
            } else if (action.equals(ACTION_PLAY_SIGNAL_REQ_STOP)) {
                stopSignal();
            } else if (action.equals(ACTION_PLAY_SIGNAL_REQ_STATUS)) {
                Intent i = new Intent(ACTION_PLAY_SIGNAL_RES_STATUS);
                i.putExtra("play", signalPlayer != null);
                i.putExtra("playResId", RawResourceIds.sound_siren);
                sendLocalBroadcast(i);
            } else if (PublicBroadcastToaster.isAction(action, ACTION_PING)) {
                if (!mqttClient.isConnected()) {
                    mqttClient.netwokOnlineChanged();
                }
            } else if (PublicBroadcastToaster.isAction(action, ACTION_CHECK_SAFE_AREA_START)) {
                setSafeAreaCheckAlarmManager(context);
                checkSafeArea();
            } else if (PublicBroadcastToaster.isAction(action, ACTION_CHECK_SAFE_AREA_START_STOP_DAY)) {
                // 오늘은 더 검사하지 않고 내일 0시에 다시 시작
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, 0);
                tomorrow.set(Calendar.SECOND, 0);
                PendingIntent pendingIntent = getSafeAreaCheckPendingIntent(context);
                AlarmUtils.cancel(context, pendingIntent);
                AlarmUtils.start(context, AlarmManager.RTC_WAKEUP, tomorrow.getTimeInMillis(), pendingIntent);
            } else if (PublicBroadcastToaster.isAction(action, ACTION_EXECUTE_DEVICE_LOCATION_ALARM)) {
                executeDeviceLocationAlarm(intent.getStringExtra("deviceId"), intent.getLongExtra("seq", 0L));
            } else if (PublicBroadcastToaster.isAction(action, ACTION_SAFE_AREA_SHOW_VIEWER)) {
                startActivity(new Intent(context, SafeAreaViewerActivity.class).putExtras(intent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (PublicBroadcastToaster.isAction(action, "com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST")) {
                // 운영자 메시지 알림을 누르면 그 대화상자 (보호자 세션이 없는 폰에서도, ReceiverMainService 와 같이)
                ReceiverMainService.showBroadcastDialogFor(UserMainService.this, intent.getIntExtra("id", 0), (BroadcastMessage) intent.getSerializableExtra("msg"));
            }
        }
    };

    public static UserMainService getInstance() {
        return instance;
    }

    public static ReceiverMqttClient getMqttClient() {
        return instance == null ? null : instance.mqttClient;
    }

    /**
     * 취소되지 않은 비상호출이 있는가 (호출 시간이 저장되어 있다)
     */
    public static boolean isEmergencyCallNew(Context context) {
        return PrefUtils.get(context).getLong("lastEmergencyCallTime", 0L) > 0L;
    }

    /**
     * 안심귀가 / 위치공유 위치 전송 주기 (ms)
     */
    public static long getTrackingIntervalTime(Context context) {
        String seconds = PrefUtils.get(context).getString("safeTrackingCheckCycleTime", "60");
        return TimeUnit.MILLISECONDS.convert(Long.parseLong(seconds), TimeUnit.SECONDS);
    }

    /**
     * ping worker 의 다음 실행 시간
     */
    public static String nextTime(Context context) {
        return DateUtils.getDateTime(2, 2, new Date(System.currentTimeMillis() + PING_WORK_INITIAL_DELAY_MS));
    }

    /**
     * 안심영역 검사 알람 등록 (설정 safeAreaCheckCycleTime 분 후, 사용 중인 안심영역이 없으면 취소)
     */
    public static void setSafeAreaCheckAlarmManager(Context context) {
        PendingIntent pendingIntent = getSafeAreaCheckPendingIntent(context);

        AlarmUtils.cancel(context, pendingIntent);

        // 안심영역은 영역을 정해 준 친구의 기기 id 로 저장된다 (SafeAreaMapActivity)
        if (EmergencyDatabaseDao.getAllUserSafeArea(context).isEmpty()) {
            log.debug("safe area is empty. check alarm canceled.");
            return;
        }

        int minutes = PrefUtils.get(context).getInt("safeAreaCheckCycleTime", 10);
        AlarmUtils.start(context, TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES), pendingIntent);
    }

    /**
     * 보호자가 저장한 위치 알림 (AlarmDialogFragment: 날짜 시각, 반복 요일 bit 일=0x01 ... 토=0x40) 을 기기에 넣고 다음 시각에 알람을 건다
     */
    public static void setDeviceLocationAlarm(Context context, String targetDeviceId, long seq, Date date, int repeat) {
        EmergencyDatabaseDao.deleteUserDeviceLocationAlarm(context, seq);
        EmergencyDatabaseDao.insertUserDeviceLocationAlarm(context, seq, date.getTime(), repeat, null);

        Calendar next = Calendar.getInstance();
        next.setTime(date);
        if (repeat != 0) {
            // 오늘부터, 그 시각이 지나지 않은 첫 반복 요일
            Calendar time = next;
            next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < 8 && (next.getTimeInMillis() <= System.currentTimeMillis() || (repeat & (1 << (next.get(Calendar.DAY_OF_WEEK) - 1))) == 0); i++) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            log.debug("location alarm is past. seq=" + seq);
            return;
        }

        Intent intent = new Intent(context, PublicBroadcastToaster.class);
        intent.setAction(ACTION_EXECUTE_DEVICE_LOCATION_ALARM);
        intent.putExtra("deviceId", targetDeviceId);
        intent.putExtra("seq", seq);
        AlarmUtils.start(context, AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                PendingIntent.getBroadcast(context, (int) seq, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private static PendingIntent getSafeAreaCheckPendingIntent(Context context) {
        Intent intent = new Intent(context, PublicBroadcastToaster.class);
        intent.setAction(ACTION_CHECK_SAFE_AREA_START);
        return PendingIntent.getBroadcast(context, AlarmType.SafeAreaCheck.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void subscribeEmergencyCall(String uid) {
        mqttClient.subscribe(getEmergencyCallTopic(uid), MqttClient.QOS_0);
    }

    public void unsubscribeEmergencyCall(String uid) {
        mqttClient.unsubscribe(getEmergencyCallTopic(uid));
    }

    public void updateIReceiverControlEmergencyCallListener(CallProcListener listener) {
        mqttClient.setmergencyCallListener(listener == null ? defaultCallProcListener : listener);
    }

    public boolean isHiddenServiceNotification() {
        return PrefUtils.get(PrefUtils.def(this)).getBoolean("hiddenServiceNotification", false);
    }

    /**
     * 위치 tracker listener 의 기본 구현
     */
    private abstract static class TrackerAdapter implements LocationTracker.TrackerListener {
        @Override
        public void OnLocationNotPermission(String permission) {
            log.warn("location not permission >> " + permission);
        }

        @Override
        public void OnLocationTrackerGpsStatus(LocationTracker.GpsStatus status) {
        }

        @Override
        public void onLocationTrackerProviderDisabled(int provider) {
        }
    }

    private HttpRequest newUserRequest(String path, HttpRequestOptions.HttpMethod method) {
        return new HttpRequest()
            .setUrl(application.getConfig().getHttpUrl(this, path))
            .setMethod(method)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(this));
    }

    private static String getEmergencyCallTopic(String uid) {
        return "/device/emergency/call/" + uid;
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendLocalBroadcast(String action, String name, Serializable value) {
        Intent intent = new Intent(action);
        intent.putExtra(name, value);
        sendLocalBroadcast(intent);
    }

    private void updateStatus(UserNotificationCenter.NotificationStatus status) {
        updateStatus(status, null);
    }

    private void updateStatus(UserNotificationCenter.NotificationStatus status, Bundle data) {
        notificationCenter.updateBaseNotification(status, data);
        sendLocalBroadcast(ACTION_EMERGENCY_CALL_STATUS, "status", status);
    }

    private void updateForeground() {
        Notification notification = notificationCenter.createBaseNotification();
        if (isHiddenServiceNotification()) {
            notification = NotificationUtils.getHiddenNotification(this, getString(StringRes.app_name), getString(StringRes.src_nc_hidden_started_service));
        }
        startForeground(UserNotificationCenter.FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * 비상호출 요청: 서버에 호출을 등록하고, 호출 채널을 구독하고, 위치 전송을 시작한다.
     */
    private void executeEmergencyCall(String callType, final boolean secondNotification) {
        if (emergencyCallRequesting || emergencyCallUid != null) {
            log.warn("emergency call is already running. [ignored] uid=" + emergencyCallUid);
            return;
        }

        emergencyCallRequesting = true;
        updateStatus(UserNotificationCenter.NotificationStatus.EmergencyCallStatusNewProcessing);

        newUserRequest("/device/emergency/call.do", HttpRequestOptions.HttpMethod.POST)
            .addParameter("connected", String.valueOf(mqttClient.isConnected()))
            .addParameter("callType", TextUtils.isEmpty(callType) ? EmergencyUtils.CALLTYPE_PRESSED : callType)
            .addParameter("callMessage", EmergencyUtils.CALLTYPE_MESSAGE.equals(callType) ? TextReportDialogFragment.getSMSMessage() : null)
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest req) {
                    failEmergencyCall(secondNotification, UserNotificationCenter.SecondCallStatus.Failure);
                }

                @Override
                public void onSuccess(HttpRequest req, Object object) {
                    JsonObject obj = (JsonObject) object;
                    String result = obj.get("result").getAsString();
                    log.info("emergency call result >> " + result);

                    if (!result.equals("success")) {
                        failEmergencyCall(secondNotification, result.equals("noDestination")
                                ? UserNotificationCenter.SecondCallStatus.Empty : UserNotificationCenter.SecondCallStatus.Failure);
                        return;
                    }

                    emergencyCallRequesting = false;
                    if (secondNotification) {
                        notificationCenter.showEmergencySecondStatusNotification(UserNotificationCenter.SecondCallStatus.Success);
                    }
                    beginEmergencyCall(obj.getAsJsonObject("extras").get("uid").getAsString());
                    if (EmergencyUtils.CALLTYPE_SHAKEN.equals(callType)) {
                        // 흔들기 신고를 호출 채널에 알린다 (cmd 4, 결과는 cmd 4001)
                        mqttClient.publish(getEmergencyCallTopic(emergencyCallUid), MqttClient.QOS_1, new ShakenMessage(deviceId));
                    }
                    if (EmergencyUtils.CALLTYPE_MESSAGE.equals(callType) && TextReportDialogFragment.isSendSMS()) {
                        sendTextReportSms(TextReportDialogFragment.getSMSMessage(), TextReportDialogFragment.getSMSMember());
                    }
                }
            }).execute(this);
    }

    private void failEmergencyCall(boolean secondNotification, UserNotificationCenter.SecondCallStatus status) {
        emergencyCallRequesting = false;
        updateStatus(UserNotificationCenter.NotificationStatus.EmergencyCallStatusNewFailed);
        if (secondNotification) {
            notificationCenter.showEmergencySecondStatusNotification(status);
        } else if (status == UserNotificationCenter.SecondCallStatus.Empty) {
            // 보낼 보호자가 없다 (ShortCutActivity 와 같은 안내)
            DialogUtils.showDialog(this, getString(StringRes.src_s_um_failed_no_destination), getString(StringRes.src_s_um_failed_no_destination_message));
        } else {
            DialogUtils.showDialog(this, getString(StringRes.src_a_rcec_failed_req));
        }
    }

    private void beginEmergencyCall(String uid) {
        emergencyCallUid = uid;
        PrefUtils.put(this, "lastEmergencyCallTime", System.currentTimeMillis());

        subscribeEmergencyCall(uid);
        updateStatus(UserNotificationCenter.NotificationStatus.EmergencyCallStatusNew);

        // 호출 중 위치 전송 (cmd 7)
        callLocationTracker = new LocationTracker(this, new TrackerAdapter() {
            private long lastSent;

            @Override
            public void OnLocationTrackerChanged(Location location, int provider) {
                if (location.getTime() - lastSent < getTrackingIntervalTime(UserMainService.this)) {
                    return;
                }
                lastSent = location.getTime();
                deliverLocation(7, uid, getEmergencyCallTopic(uid), null, location, 1);
            }
        });
        callLocationTracker.start();
    }

    private void cancelEmergencyCall() {
        newUserRequest("/device/emergency/call/cancel.do", HttpRequestOptions.HttpMethod.POST)
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest req) {
                    log.error("emergency call cancel failed.");
                }

                @Override
                public void onSuccess(HttpRequest req, Object object) {
                    if (((JsonObject) object).get("result").getAsString().equals("success")) {
                        finishEmergencyCall(true);
                    } else {
                        onFailure(req);
                    }
                }
            }).execute(this);
    }

    /**
     * 비상호출 종료: 위치 전송, 라이브 스트리밍, 채팅을 정리한다. 사용자가 취소했으면 호출 채널에 알린다 (cmd 23).
     */
    private void finishEmergencyCall(boolean byClient) {
        PrefUtils.remove(this, "lastEmergencyCallTime");

        stopLiveStreaming();

        if (callLocationTracker != null) {
            callLocationTracker.destory();
            callLocationTracker = null;
        }

        if (emergencyCallUid != null) {
            if (byClient) {
                ClientEndEmergencyCallProcMessage end = new ClientEndEmergencyCallProcMessage(deviceId);
                end.setUid(emergencyCallUid);
                mqttClient.publish(getEmergencyCallTopic(emergencyCallUid), MqttClient.QOS_0, end);
            }
            unsubscribeEmergencyCall(emergencyCallUid);
            emergencyCallUid = null;
        }

        emergencyCallControlled = false;
        sendLocalBroadcast(new Intent(ChatActivity.ACTION_CHAT_SHUTDOWN));
        notificationCenter.updateBaseNotification(UserNotificationCenter.NotificationStatus.EndEmergencyCall);
        updateStatus(UserNotificationCenter.NotificationStatus.EmergencyCallStatusNormal);
    }

    private boolean isCurrentCall(String uid) {
        return emergencyCallUid != null && emergencyCallUid.equals(uid);
    }

    /**
     * 한 번 위치를 구해서 topic 으로 보낸다. sessionId 가 있으면 (문자신고) 화면으로 돌려준다.
     */
    private void requestSingleLocation(final int cmd, final String uid, final String topic, final String sessionId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliverLocation(cmd, uid, topic, sessionId, null, 4);
            return;
        }

        takeOneLocation(location -> deliverLocation(cmd, uid, topic, sessionId, location, 1));
    }

    /**
     * 위치를 한 번 구해서 넘긴다
     */
    private void takeOneLocation(final Consumer<Location> done) {
        final LocationTracker[] tracker = new LocationTracker[1];
        tracker[0] = new LocationTracker(this, new TrackerAdapter() {
            @Override
            public void OnLocationTrackerChanged(Location location, int provider) {
                tracker[0].destory();
                done.accept(location);
            }
        });
        tracker[0].start();
    }

    /**
     * 위치 결과 (주소 포함) 를 topic 으로 보내고, sessionId 가 있으면 (문자신고) 화면으로 돌려준다.
     */
    private void deliverLocation(int cmd, String uid, String topic, String sessionId, Location location, int resultCode) {
        final LocationAccessResultMessage msg = new LocationAccessResultMessage(cmd, deviceId);
        msg.setUid(uid);
        msg.setResultCode(resultCode);
        msg.setTimestamp(System.currentTimeMillis());
        msg.setCountryCode(Locale.getDefault().getCountry());

        if (location == null) {
            sendLocation(msg, topic, sessionId);
            return;
        }

        msg.setLatitude(location.getLatitude());
        msg.setLongitude(location.getLongitude());
        msg.setProvider(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationAccessMessage.PROVIDER_GPS : LocationAccessMessage.PROVIDER_NETWORK);
        msg.setTimestamp(location.getTime());

        GeoUtils.getGeoLocationAddressAsync(this, location.getLatitude(), location.getLongitude(), new GeoUtils.GeoAddressCallback() {
            @Override
            public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                msg.setAddr(geoAddress == null ? null : geoAddress.address);
                sendLocation(msg, topic, sessionId);
            }
        });
    }

    private void sendLocation(LocationAccessResultMessage msg, String topic, String sessionId) {
        if (topic != null) {
            mqttClient.publish(topic, MqttClient.QOS_1, msg, false, MqttClient.RETRY_DELIVER);
        }

        if (sessionId != null) {
            Intent intent = new Intent(ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("msg", msg);
            sendLocalBroadcast(intent);
        }
    }

    /**
     * 안심귀가 / 위치공유 메시지를 보호자들에게 보낸다. (type normal: json, payload: cmd + gzip 묶음)
     */
    private void sendReceiversMessage(Intent intent) {
        String[] receivers = intent.getStringArrayExtra("receivers");
        if (receivers == null) {
            return;
        }

        Object message = "payload".equals(intent.getStringExtra("type"))
                ? intent.getByteArrayExtra("payload")
                : intent.getSerializableExtra("message");

        for (String receiver : receivers) {
            mqttClient.publish("/receiver/" + receiver, MqttClient.QOS_1, message, false, MqttClient.RETRY_DELIVER);
        }
    }

    private void sendSms(String message, String[] lineNumbers) {
        if (lineNumbers == null || ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            log.warn("sms is not sent.");
            return;
        }

        SmsManager smsManager = getSystemService(SmsManager.class);
        for (String lineNumber : lineNumbers) {
            if (!TextUtils.isEmpty(lineNumber)) {
                smsManager.sendMultipartTextMessage(lineNumber, null, smsManager.divideMessage(message), null, null);
            }
        }
    }

    /**
     * 문자신고 (SDK 31 이상): 대화상자가 남긴 내용을 보호자들에게 SMS 로, SMS 권한을 쓰지 않으면 기본 SMS 앱으로
     */
    private void sendTextReportSms(String message, String member) {
        TextReportDialogFragment.setSendSMS(false);
        if (getResources().getBoolean(ConfigResourceIds.granted_send_sms_permission)) {
            sendSms(message, member.split(";"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + member));
        intent.putExtra("sms_body", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 안심영역 연동 단계 메시지 (cmd 40) 를 상대 기기로 보낸다
     */
    private void sendSafeAreaConnect(Intent intent) {
        String target = intent.getStringExtra("deviceId");
        String sender = intent.getStringExtra("senderDeviceId");
        // 3단계 (보호자 응답) 는 연동을 요청한 기기로
        if (deviceId.equals(target)) {
            target = sender;
            sender = deviceId;
        }
        SafeAreaMapActivity.SafeAreaConnect message = new SafeAreaMapActivity.SafeAreaConnect(40, target, System.currentTimeMillis());
        message.setSenderDeviceId(sender);
        message.setCode(intent.getStringExtra("code"));
        message.setStage(intent.getStringExtra("stage"));
        message.setProtector(intent.getBooleanExtra("isProtector", false));
        mqttClient.publish("/device/p/inbound/" + target, MqttClient.QOS_1, message);
    }

    /**
     * 위치 알림 시각: ReceiverMainActivity.requestUserLocation 처럼 친구 기기의 위치를 요청한다 (답 cmd 29 는 ReceiverMainService 로). 반복이면 다음 시각을 건다.
     */
    private void executeDeviceLocationAlarm(String targetDeviceId, long seq) {
        ReceiverDeviceLocationAlarmActivity.LocationAlarmVo alarm = EmergencyDatabaseDao.getUserDeviceLocationAlarm(this, seq);
        if (alarm == null) {
            log.warn("location alarm is deleted. seq=" + seq);
            return;
        }
        if (alarm.getDayOfWeek() != 0) {
            setDeviceLocationAlarm(this, targetDeviceId, seq, alarm.getExecuteDate(), alarm.getDayOfWeek());
        }

        new HttpRequest()
            .setUrl(application.getConfig().getHttpUrl(this, "/device/receiver/location/access.do"))
            .setMethod(HttpRequestOptions.HttpMethod.POST)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this))
            .addParameter("deviceId", targetDeviceId)
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest req) {
                    log.error("location alarm request failed. seq=" + seq);
                }

                @Override
                public void onSuccess(HttpRequest req, Object object) {
                    log.info("location alarm request result >> " + ((JsonObject) object).get("result").getAsString());
                }
            }).execute(this);
    }

    /**
     * 안심영역 검사: 위치를 한 번 구해서, 친구가 정해 준 영역마다 들어가고 나간 것을 그 친구의 기기로 알린다 (cmd 38, isResult 들어감/나감)
     */
    private void checkSafeArea() {
        takeOneLocation(location -> {
            for (FriendInfo friend : EmergencyDatabaseDao.getAllFriendList(this)) {
                for (SafeAreaListItemVo area : EmergencyDatabaseDao.getUserSafeArea(this, friend.getDeviceId())) {
                    String key = "safeAreaInside_" + friend.getDeviceId() + "_" + area.getAreaID();
                    boolean inside = isInSafeArea(area, location);
                    if (!area.getAreaUse() || inside == PrefUtils.get(this).getBoolean(key, false)) {
                        continue;
                    }
                    PrefUtils.put(this, key, inside);

                    // 받는 친구의 기기가 이 기기를 찾는 이름과 보호자 id (그 기기의 친구 목록에 저장된 receiverId_publishId)
                    SafeAreaMapActivity.CheckSafeAreaResult result = new SafeAreaMapActivity.CheckSafeAreaResult(38, deviceId, System.currentTimeMillis(),
                            inside, area.getAreaName(), DeviceSession.getUserName(this));
                    result.setSenderName(DeviceSession.getUserName(this));
                    result.setSenderDeviceId(deviceId);
                    result.setReceiverId(DeviceSession.getReceiverId(this) + "_" + DeviceSession.getReceiverPublishId(this));
                    result.setArea_id(area.getAreaID());
                    result.setLat(String.valueOf(location.getLatitude()));
                    result.setLon(String.valueOf(location.getLongitude()));
                    mqttClient.publish("/device/p/inbound/" + friend.getDeviceId(), MqttClient.QOS_1, result, false, MqttClient.RETRY_DELIVER);
                }
            }
        });
    }

    /**
     * 다각형 영역은 꼭짓점으로, 원 영역은 중심에서의 반경으로
     */
    private static boolean isInSafeArea(SafeAreaListItemVo area, Location location) {
        if (area.getCoordinates() != null && !area.getCoordinates().isEmpty()) {
            List<LatLng> path = new ArrayList<>();
            for (SafeAreaListItemVo.Coordinate c : area.getCoordinates()) {
                path.add(new LatLng(c.getLat(), c.getLon()));
            }
            return GeoUtils.containsLocation(location.getLatitude(), location.getLongitude(), path, true);
        }
        float[] distance = new float[1];
        Location.distanceBetween(area.getCenterLat(), area.getCenterLon(), location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= area.getAreaRadius();
    }

    /**
     * 비명 감지: 설정 alwaysOnScreamMode 가 alwaysOn 이거나, onlySafeReturn 이고 안심귀가 중일 때 동작
     */
    private void updateScreamDetector() {
        String mode = PrefUtils.get(PrefUtils.def(this)).getString("alwaysOnScreamMode", "none");
        boolean enabled = (mode.equals("alwaysOn") || (mode.equals("onlySafeReturn") && safeReturnRunning))
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (enabled && screamDetector == null) {
            screamDetector = new ScreamDetector(this, new ScreamDetector.ScreamListener() {
                @Override
                public void onScream(long id, boolean scream, ScreamDetector.Gender gender, double duration, double energy, double score) {
                    if (scream) {
                        executeEmergencyCall(gender == ScreamDetector.Gender.Male ? EmergencyUtils.CALLTYPE_SCREAM_MALE : EmergencyUtils.CALLTYPE_SCREAM_FEMALE, false);
                    }
                }
            });
            screamDetector.startRecording();
        } else if (!enabled && screamDetector != null) {
            screamDetector.stopRecording();
            screamDetector = null;
        }
    }

    /**
     * 흔들기 감지: 설정 alwaysOnShakenMode 가 alwaysOn 이거나, onlySafeReturn 이고 안심귀가 중일 때 가속도 센서를 본다
     */
    private void updateShakenDetector() {
        String mode = PrefUtils.get(PrefUtils.def(this)).getString("alwaysOnShakenMode", EmergencyUtils.ALWAYS_ON_SHAKEN_NONE);
        boolean enabled = mode.equals(EmergencyUtils.ALWAYS_ON_SHAKEN_ALWAYS_ON)
                || (mode.equals(EmergencyUtils.ALWAYS_ON_SHAKEN_ONLY_SAFERETURN) && safeReturnRunning);

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (enabled && !shakenDetecting && accelerometer != null) {
            shakenDetecting = sensorManager.registerListener(shakenListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else if (!enabled && shakenDetecting) {
            sensorManager.unregisterListener(shakenListener);
            shakenDetecting = false;
        }
    }

    /**
     * 떠 있는 비상호출 버튼 (다른 앱 위에 그리기 권한이 있을 때)
     */
    private void showCallWidget(boolean show) {
        if (show && callWidget == null && Settings.canDrawOverlays(this)) {
            callWidget = new EmergencyCallWidget(this, LayoutRes.widget_emergency, false, new LayoutParamsBuilder()
                    .setWidth(WindowManager.LayoutParams.WRAP_CONTENT).setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                    .setType(DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR))
                    .setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    .setFormat(PixelFormat.TRANSLUCENT).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL).getLayoutParams());
            callWidget.show();
        } else if (!show && callWidget != null) {
            callWidget.unload();
            callWidget = null;
        }
    }

    private void startSignal(int rawResId) {
        stopSignal();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        signalPlayer = MediaPlayer.create(this, rawResId);
        if (signalPlayer == null) {
            return;
        }
        signalPlayer.setLooping(true);
        signalPlayer.start();
        sendLocalBroadcast(new Intent(ACTION_PLAY_SIGNAL_STARTED));
    }

    private void stopSignal() {
        if (signalPlayer != null) {
            signalPlayer.release();
            signalPlayer = null;
            sendLocalBroadcast(new Intent(ACTION_PLAY_SIGNAL_STOPPED));
        }
    }

    private void stopLiveStreaming() {
        if (liveStreamer != null) {
            liveStreamer.liveStop();
            liveStreamer = null;
        }
        liveMessage = null;
    }

    private void startLiveStreaming(BeginLiveStreamingMessage message) {
        stopLiveStreaming();

        liveMessage = message;
        liveStreamer = new LiveStreamer(this, message, new LiveStreamer.LiveStateListener() {
            @Override
            public void onChanged(LiveStreamer.LiveState liveState) {
                log.debug("live state >> " + liveState);
            }
        });
        liveStreamer.liveStart();
        updateStatus(UserNotificationCenter.NotificationStatus.BeginEmergencyCallWithVideoLive);
    }

    /**
     * 사용 가능 여부 확인 (라이선스가 없거나 세션이 만료되면 서비스를 끝낸다)
     */
    private void validService() {
        newUserRequest("/device/user/getRegisterInfo.do", HttpRequestOptions.HttpMethod.GET)
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest req) {
                    log.error("valid service request failed.");
                }

                @Override
                public void onSuccess(HttpRequest req, Object object) {
                    JsonObject obj = (JsonObject) object;
                    String result = obj.get("result").getAsString();
                    JsonObject extras = obj.getAsJsonObject("extras");
                    boolean valid = result.equals("success") && extras != null
                            && extras.has("subProductInfo") && !extras.get("subProductInfo").isJsonNull();

                    Intent intent = new Intent(ACTION_VALID_SERVICE_RESULT);
                    intent.putExtra("result", valid ? 1 : 0);
                    sendLocalBroadcast(intent);

                    if (!valid) {
                        log.error("service is not valid. shutdown. result=" + result);
                        sendLocalBroadcast(new Intent(ACTION_INVALID_SERVICE));
                        stopSelf();
                    }
                }
            }).execute(this);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_EXECUTE_EMERGENCY_CALL);
        filter.addAction(ACTION_EMERGENCY_CALL_STATUS);
        filter.addAction(ACTION_SEND_SAFE_RETURN_MESSAGE);
        filter.addAction(ACTION_SEND_SHARE_LOCATION_MESSAGE);
        filter.addAction(ACTION_SEND_CHAT_MESSAGE);
        filter.addAction(ACTION_BEGIN_SINGLE_LOCATION_ACCESS);
        filter.addAction(ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS);
        filter.addAction(ACTION_TEXT_REPORT_SEND_SMS);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_SUBSCRIBE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_UNSUBSCRIBE);
        filter.addAction(ACTION_CHANGED_ORGANIZATION);
        filter.addAction(ACTION_HIDDEN_SERVICE_NOTIFICATION);
        filter.addAction(ACTION_PLAY_SIGNAL_REQ_STATUS);
        filter.addAction(ACTION_PLAY_SIGNAL_REQ_STOP);
        filter.addAction(UserNotificationCenter.ACTION_NOTIFICATION_PLAY_SIGNAL);
        filter.addAction(ACTION_SAFE_AREA_CONNECT);
        filter.addAction(IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_SYNC_MESSAGE);
        filter.addAction(ACTION_BEGIN_SAFERETURN);
        filter.addAction(ACTION_FINISH_SAFERETURN);
        filter.addAction(ACTION_ALWAYS_ON_SCREAM_MODE_CHANGED);
        filter.addAction(ACTION_ALWAYS_ON_SHAKEN_MODE_CHANGED);
        PublicBroadcastToaster.addFilterActions(filter, ACTION_PING, ACTION_CHECK_SAFE_AREA_START, ACTION_CHECK_SAFE_AREA_START_STOP_DAY, ACTION_SAFE_AREA_SHOW_VIEWER, ACTION_EXECUTE_DEVICE_LOCATION_ALARM, ACTION_EMERGENCY_CALL_CANCEL, ACTION_BASE_NOTIFICATION_RE_NOTIFICATION,
                UserNotificationCenter.ACTION_NOTIFICATION_PLAY_SIGNAL, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_CHAT,
                UserNotificationCenter.ACTION_NOTIFICATION_CONTROL_CLOSE, UserNotificationCenter.ACTION_NOTIFICATION_SHOW_CAMERA,
                UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_CALL, UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN,
                UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM, UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_CANCEL,
                "com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    private void onFirstStart() {
        if (loaded) {
            return;
        }
        loaded = true;

        deviceId = DeviceSession.getDeviceId(this);
        String receiverId = DeviceSession.getReceiverId(this);
        if (deviceId == null && receiverId == null) {
            log.error("device id is null (not logged in). shutdown. !!!");
            stopSelf();
            return;
        }

        // 세션 토큰 갱신 (사용자, 보호자로도 로그인했으면 보호자도)
        if (deviceId != null) {
            AppHelper.requestRefreshToken(this, false, null);
        }
        if (receiverId != null) {
            AppHelper.requestRefreshToken(this, true, null);
            // 보호자 세션: 중계 받을 ReceiverMainService 도 (재부팅, 앱 시작 후에도)
            ReceiverMainActivity.startReceiverMainService(this);
        }

        // 보호자만 로그인: 보호자 topic (/receiver/{receiverId}_{publishId}) 만 받아 ReceiverMainService 로 중계한다
        mqttClient = new ReceiverMqttClient(this, deviceId != null ? deviceId : receiverId + "_" + DeviceSession.getReceiverPublishId(this), this, this);
        // 보호자 관제 화면의 client (기기 id) 와 겹치지 않게
        mqttClient.setConnectionId(deviceId != null ? deviceId + "-user" : null);
        mqttClient.setStatusListener(this);
        mqttClient.setmergencyCallListener(defaultCallProcListener);
        mqttClient.startRetryDeliver();
        mqttClient.connect();
        WorkScheduler.startPingWorker(this);
        if (deviceId == null) {
            return;
        }

        notificationCenter.updateBaseNotification(UserNotificationCenter.NotificationStatus.ServiceRunning);
        updateScreamDetector();
        updateShakenDetector();
        showCallWidget(PrefUtils.get(PrefUtils.def(this)).getBoolean("emergencyCallWidgetEnable", false));
        sendLocalBroadcast(new Intent(ACTION_USER_SERVICE_LOADED));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        application = (EmergencyApplication) getApplicationContext();

        log.debug(">>>>>>>>>>>> UserMainService onCreate() <<<<<<<<<<<<<<");

        notificationCenter = new UserNotificationCenter(this, actionReceiver);
        registerReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("intent >> " + intent);
        updateForeground();
        onFirstStart();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLiveStreaming();
        stopSignal();

        if (screamDetector != null) {
            screamDetector.stopRecording();
            screamDetector = null;
        }
        if (shakenDetecting) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakenListener);
        }
        showCallWidget(false);

        if (callLocationTracker != null) {
            callLocationTracker.destory();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);

        if (mqttClient != null) {
            mqttClient.destroy();
            mqttClient = null;
        }

        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /******************************************************************************************************
     * MqttClient.StatusListener
     */

    @Override
    public void onConnected() {
        notificationCenter.updateBaseNotification(UserNotificationCenter.NotificationStatus.ServerConnected);
        sendLocalBroadcast(ACTION_SERVICE_CONNECTION_STATUS, "connected", true);
    }

    @Override
    public void onDisconnected() {
        notificationCenter.updateBaseNotification(UserNotificationCenter.NotificationStatus.ServerDisconnected);
        sendLocalBroadcast(ACTION_SERVICE_CONNECTION_STATUS, "connected", false);
    }

    /******************************************************************************************************
     * EmergencyMessageListener
     */

    @Override
    public void onLocationAccess(LocationAccessMessage message) {
        if (emergencyCallUid != null) {
            requestSingleLocation(7, emergencyCallUid, getEmergencyCallTopic(emergencyCallUid), null);
        }
    }

    @Override
    public void onBroadcastMessage(BroadcastMessage message) {
        // 알림과 우선순위 제목의 대화상자: 보호자 쪽과 같은 코드
        ReceiverMainService.onBroadcastMessageFor(this, message);
    }

    @Override
    public void onSelectedReceiverMessage(SelectedReceiverMessage message) {
        sendLocalBroadcast(ACTION_SELETED_RECEIVER, "msg", message);
    }

    @Override
    public void onReceiverDeviceLocationAccessMessage(ReceiverDeviceLocationAccessMessage message) {
        requestSingleLocation(29, message.getUid(), "/receiver/" + message.getReceiverId() + "_" + message.getPublishId(), null);
    }

    @Override
    public void onBeginEmergencyCallProc(BeginEmergencyCallProcMessage message) {
        if (isCurrentCall(message.getUid())) {
            emergencyCallControlled = true;
            Bundle data = new Bundle();
            data.putString("procUserId", message.getProcUserId());
            data.putString("procUserType", message.getProcUserType());
            updateStatus(UserNotificationCenter.NotificationStatus.BeginEmergencyCall, data);
        }
    }

    @Override
    public void onForceStopEmergencyCallProcMessage(ForceStopEmergencyCallProcMessage message) {
        if (isCurrentCall(message.getUid())) {
            finishEmergencyCall(false);
        }
    }

    @Override
    public void onEndEmergencyCallProc(EndEmergencyCallProcMessage message) {
        if (isCurrentCall(message.getUid())) {
            finishEmergencyCall(false);
        }
    }

    @Override
    public void onDeviceStatusMessage(DeviceStatusMessage message) {
        DeviceStatusResultMessage result = new DeviceStatusResultMessage(deviceId);
        result.setType(message.getType());
        result.setUid(message.getUid());
        result.setClientId(message.getClientId());

        // 관제가 시작되지 않은 호출이면 보호자가 관제를 시작할 수 있다
        if (!isCurrentCall(message.getUid()) || !emergencyCallControlled) {
            result.setStatus(DeviceStatusResultMessage.STATE_IDLE);
        } else if (liveStreamer != null) {
            result.setStatus(DeviceStatusResultMessage.STATE_EMERGENCY_CALL_RUNNING);
        } else {
            result.setStatus(DeviceStatusResultMessage.STATE_EMERGENCY_CALL_RUNNING_WITHOUT_LIVE_STREAMING);
        }

        mqttClient.publish("/receiver/" + message.getClientId(), MqttClient.QOS_1, result);
    }

    @Override
    public void onServiceValidMessage(ServiceValidMessage message) {
        validService();
    }

    @Override
    public void onBeginLiveStreaming(BeginLiveStreamingMessage message) {
        if (isCurrentCall(message.getUid())) {
            startLiveStreaming(message);
        }
    }

    @Override
    public void onStopLiveStreaming(StopLiveStreamingMessage message) {
        stopLiveStreaming();
        if (emergencyCallUid != null) {
            updateStatus(UserNotificationCenter.NotificationStatus.BeginEmergencyCallCloseVideoLive);
        }
    }

    @Override
    public void onChangeCameraParameters(ChangeCameraParametersMessage message) {
        BeginLiveStreamingMessage current = liveMessage;
        if (current != null && current.getUid().equals(message.getUid())) {
            // 송출 중인 스트림이 그대로 바꾼다: 보는 사람들은 계속 본다
            liveStreamer.changeCamera(message.getCameraFacing(), message.isCameraPreview());
        }
    }

    @Override
    public void onChatMessage(ChatMessage message) {
        // 호출 중이 아니면 무시 (내가 보낸 메시지는 ChatActivity 가 내 쪽에 놓는다)
        if (emergencyCallUid == null) {
            return;
        }

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("msg", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onDeviceMdmExecuteMessage(DeviceMdmExecuteMessage message) {
        log.debug("mdm execute message >> " + message);
        // 3: 상태 보고 요청 -> 권한 상태를 보호자들에게
        if (message.getExecuteId() == DeviceMdmExecuteMessage.EXECUTE_ID_STATUS) {
            MdmService.getPermissionsAndSyncRequest(this);
        } else if (message.getExecuteId() == DeviceMdmExecuteMessage.EXECUTE_ID_FORCE_LOCK || message.getExecuteId() == DeviceMdmExecuteMessage.EXECUTE_ID_FORCE_UNLOCK) {
            MdmService.forceLock(this, message.getExecuteId() == DeviceMdmExecuteMessage.EXECUTE_ID_FORCE_LOCK);
        } else if (message.getExecuteId() == DeviceMdmExecuteMessage.EXECUTE_ID_LOCATION) {
            // 4: 기기 위치를 보호자들에게 (cmd 36)
            takeOneLocation(location -> {
                DeviceMdmNotifyLocationMessage msg = new DeviceMdmNotifyLocationMessage(deviceId);
                msg.setResultCode(1);
                msg.setTimestamp(location.getTime());
                msg.setLatitude(location.getLatitude());
                msg.setLongitude(location.getLongitude());
                msg.setAccuracy(location.getAccuracy());
                msg.setProvider(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationAccessMessage.PROVIDER_GPS : LocationAccessMessage.PROVIDER_NETWORK);
                MdmService.sendToReceivers(this, msg);
            });
        }
    }

    @Override
    public void onReqDeviceMdmSyncPolicyMessage(ReqDeviceMdmSyncPolicyMessage message) {
        log.debug("mdm sync policy message >> " + message);
        final MdmService mdmService = MdmService.getInstance();
        if (mdmService == null) {
            log.warn("mdm service is not running. policy is not synced.");
            return;
        }
        final long baseTime = SystemClock.elapsedRealtime();
        newUserRequest("/device/user/mdm/sync/policy.do", HttpRequestOptions.HttpMethod.POST)
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest req) {
                    log.error("mdm policy sync failed.");
                }

                @Override
                public void onSuccess(HttpRequest req, Object object) {
                    // 저장, 적용, ack 는 Policy 가 한다
                    mdmService.getPolicy().setup((JsonObject) object, baseTime);
                    // 잠금 화면의 허용 앱도 새 정책으로 (다음에 보일 때 바뀐다)
                    mdmService.getDetector().updateWhiteListApps(mdmService.getPolicy().getWhitePackageMap());
                    if (mdmService.getPolicy().isProcessed()) {
                        sendLocalBroadcast(new Intent("com.lanravex.android.emergency.mdm.service.ACTION_POLICY_PROCESSED"));
                    }
                }
            }).execute(this);
    }

    @Override
    public void onReqDeviceMdmSyncInstalledAppsMessage(ReqDeviceMdmSyncInstalledAppsMessage message) {
        log.debug("mdm sync installed apps message >> " + message);
        BackgroundExecutor.execute(new SyncTaskInstalledApplication(this, message.isIncludeIcon()));
    }

    @Override
    public void onSafeAreaCheckMessage(SafeAreaMapActivity.CheckSafeAreaResult message) {
        showSafeAreaNotice(message);
    }

    @Override
    public void onSafeAreaDownloadMessage(SafeAreaMapActivity.CheckSafeAreaResult message) {
        showSafeAreaNotice(message);
    }

    @Override
    public void onSafeAreaCheckResuleMessage(SafeAreaMapActivity.CheckSafeAreaResult message) {
        showSafeAreaNotice(message);
    }

    /**
     * 친구가 안심구역에 들어오고 나간 것을 알리고, 누르면 그 구역의 안심구역 보기를 연다 (ACTION_SAFE_AREA_SHOW_VIEWER)
     */
    private void showSafeAreaNotice(SafeAreaMapActivity.CheckSafeAreaResult message) {
        Intent viewer = new Intent(this, PublicBroadcastToaster.class).setAction(ACTION_SAFE_AREA_SHOW_VIEWER)
            .putExtra("deviceId", message.getDeviceId())
            .putExtra("receiverId", message.getReceiverId())
            .putExtra("receiverName", message.getReceiverName())
            .putExtra("lon", message.getLon())
            .putExtra("lat", message.getLat());
        String text = getString(message.isResult() ? StringRes.safe_area_notice_in : StringRes.safe_area_notice_out, message.getSenderName(), message.getSpot_nm());
        notificationCenter.showSafeAreaNotification(message.getSpot_nm(), text,
            PendingIntent.getBroadcast(this, 0, viewer, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onShareLocationSyncMessage(ShareLocationSyncMessage message) {
        sendLocalBroadcast(ACTION_USER_SHARE_LOCATION_SYNC, "msg", message);
    }

    @Override
    public void onShakenResultMessage(ShakenResultMessage message) {
        log.debug("shaken result message >> " + message);
    }

    /******************************************************************************************************
     * ReceiverMessageListener (보호자 연동: ReceiverMainService 로 중계)
     */

    @Override
    public void onShareLocationMessage(ReceiverMessage.ShareLocationMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_MESSAGE, message);
    }

    @Override
    public void onDeviceLocationAccessResultMessage(LocationAccessResultMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_DEVICE_LOCATION_ACCESS_RESULT_MESSAGE, message);
    }

    @Override
    public void onDeviceStatusResultMessage(DeviceStatusResultMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_DEVICE_STATUS_RESULT_MESSAGE, message);
    }

    @Override
    public void onEmergencyCallMessage(ReceiverMessage.EmergencyCallMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE, message);
    }

    @Override
    public void onSafeReturnMessage(ReceiverMessage.SafeReturnMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_SAFE_RETURN_MESSAGE, message);
    }

    @Override
    public void onReleaseMessage(ReceiverMessage.ReleaseMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_RELEASE_MESSAGE, message);
    }

    @Override
    public void onApprovedMessage(ReceiverMessage.ApprovedMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_APPROVED_MESSAGE, message);
    }

    @Override
    public void onDeviceMdmNotifyMessage(DeviceMdmNotifyMessage message) {
        IntegrationBroadcaster.send(this, IntegrationBroadcaster.ACTION_RECEIVER_INTEGRATION_DEVICE_MDM_NOTIFY_MESSAGE, message);
    }
}
