/*
 * Receives receiver-side push messages and turns them into stored rows, local broadcasts,
 * notifications, dialogs and activity launches. These cover emergency calls, safe-return and
 * share-location updates, location results, MDM events, approvals, releases and operator
 * broadcasts. onCreate caches system services, builds the ping and validation alarm PendingIntents
 * and registers one receiver two ways. onStartCommand enters the foreground once and validates: it
 * checks the service type and stored receiverId, prunes day-old don't-show entries, arms the
 * alarms once and starts expired-message cleanup. A Handler drives a timed siren-and-vibration
 * loop and a debounced list-refresh broadcast, and this state is shared across callbacks along
 * with the don't-show map, new-app names, the last emergency cmd and saved audio settings.
 */
package com.lanravex.android.emergency.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseService;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmLogActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmReceiverMainActivity;
import com.lanravex.android.emergency.activity.friendalarm.LocationAlarmActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverControlEmergencyCallActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverDeviceMdmActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverEmergencyCallMessageDialogActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyLocationMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyNewInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyStatusMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ServiceValidMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.MipmapResourceIds;
import app.config.RawResourceIds;
import app.config.StringRes;
import app.config.StyleIds;

import app.model.FriendInfo;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import app.mqtt.ReceiverMessageListener;
import app.mqtt.ReceiverMqttClient2;

import app.emergency.support.IntegrationBroadcaster;

import app.util.AlarmUtils;
import app.util.AppUtils;
import app.util.BackgroundExecutor;
import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.DistanceFormatter;
import app.util.EmergencyUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.NotificationUtils;
import app.util.PrefUtils;
import app.util.PreferenceUtils;
import app.util.StringMasker;
import app.util.WakeLockUtils;

import app.model.ReceiverDevice;

/**
 * Lives as a started service only; the message callbacks below are reached through the
 * ReceiverMessageListener interface, and every notice they post uses one of the fixed ids and
 * channels declared here.
 */
public class ReceiverMainService extends BaseService implements ReceiverMessageListener {
    private static final Logger log = Logger.getLogger(ReceiverMainService.class);

    public static final boolean SERVICE_FOREGROUND = false;
    /**
     * Used for startForeground in onFirstStart and for the cancel in stopForegroundNotice, so the
     * hidden notice is posted and removed under one id.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;
    /**
     * Also used by onReleaseMessage, so a release notice and an operator broadcast notice replace
     * each other; the broadcast PendingIntent uses this value as its request code as well.
     */
    public static final int BROADCAST_NOTIFICATION_ID = 10005;
    /**
     * Each message kind owns one id, so a newer message of that kind replaces the previous notice
     * instead of stacking. The ids double as PendingIntent request codes and travel as the
     * notificationId extra that the don't-show and cancel actions read back.
     */
    public static final int SAFE_RETURN_MESSAGE_NOTIFICATION_ID = 10002;
    public static final int EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID = 10003;
    public static final int SHARE_LOCATION_MESSAGE_NOTIFICATION_ID = 10004;
    /**
     * Used by handleLocationResult as both the notification id and the request code of the content
     * PendingIntent that opens the start-up activity.
     */
    public static final int BASE_MESSAGE_NOTIFICATION_ID = 10006;
    /**
     * Shared by lock and unlock, device on and off, permission-status and apps-synced MDM notices,
     * so whichever arrives last is the one shown.
     */
    public static final int MDM_NOTIFY_BASE_NOTIFICATION_ID = 10007;
    public static final int MDM_NOTIFY_NEW_INSTALLED_NOTIFICATION_ID = 10008;

    /**
     * Actions handled by actionReceiver. Most arrive through LocalBroadcastManager;
     * ACTION_RECEIVER_DEVICE_MDM and ACTION_DELETE_NOTIFICATION come as ordinary context
     * broadcasts from notification PendingIntents, which is why registerReceivers registers the
     * receiver twice.
     */
    public static final String ACTION_PING = "com.lanravex.android.emergency.service.receiver.ACTION_PING";
    public static final String ACTION_VALID_SERVICE = "com.lanravex.android.emergency.service.receiver.ACTION_VALID_SERVICE";
    /**
     * Sent by handler code 3, one second after the last emergency-call message in a burst, so open
     * screens reload the message list once.
     */
    public static final String ACTION_NEW_RECEIVER_MESSAGES = "com.lanravex.android.emergency.service.receiver.ACTION_NEW_RECEIVER_MESSAGES";
    /**
     * Sent by shutdown right before stopSelf so listeners learn the service is ending.
     */
    public static final String ACTION_INVALID_SERVICE = "com.lanravex.android.emergency.service.receiver.ACTION_INVALID_SERVICE";
    public static final String ACTION_SHARE_LOCATION_SYNC = "com.lanravex.android.emergency.service.receiver.ACTION_SHARE_LOCATION_SYNC";
    public static final String ACTION_SHOW_CONTROL_MODE_ACT_BACKGROUND_WARNING = "com.lanravex.android.emergency.service.receiver.ACTION_SHOW_CONTROL_MODE_ACT_BACKGROUND_WARNING";
    public static final String ACTION_REQ_SERVICE_CONNECTION_STATUS = "com.lanravex.android.emergency.service.receiver.ACTION_REQ_SERVICE_CONNECTION_STATUS";
    public static final String ACTION_SERVICE_CONNECTION_STATUS = "com.lanravex.android.emergency.service.receiver.ACTION_SERVICE_CONNECTION_STATUS";
    public static final String ACTION_NOTIFICATION_RECEIVER_MAIN = "com.lanravex.android.emergency.service.receiver.ACTION_NOTIFICATION_RECEIVER_MAIN";
    public static final String ACTION_RECEIVER_DEVICE_MDM = "com.lanravex.android.emergency.service.receiver.ACTION_RECEIVER_DEVICE_MDM";
    public static final String ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION = "com.lanravex.android.emergency.service.receiver.ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION";
    public static final String ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION = "com.lanravex.android.emergency.service.receiver.ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION";
    public static final String ACTION_DELETE_NOTIFICATION = "com.lanravex.android.emergency.service.receiver.ACTION_DELETE_NOTIFICATION";
    public static final String ACTION_HIDDEN_SERVICE_NOTIFICATION = "com.lanravex.android.emergency.service.receiver.ACTION_HIDDEN_SERVICE_NOTIFICATION";
    public static final String ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL = "com.lanravex.android.emergency.service.receiver.ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL";
    public static final String ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL = "com.lanravex.android.emergency.service.receiver.ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL";

    /**
     * Intervals passed to AlarmUtils.start: one ping every 60,000 ms and one validation every
     * 259,200,000 ms (3 × 24 × 3,600,000).
     */
    private static final long pingIntervalMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    private static final long validServiceIntervalMs = TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS);
    private static final long emergencyRetryMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * Siren loop limits: the loop stops on the first tick more than 660,000 ms after
     * alarmStartTime; within that window sound plays for a little over 10,000 ms, then pauses for
     * 60,000 ms, and repeats.
     */
    private static final long alarmMaxDurationMs = TimeUnit.MILLISECONDS.convert(11, TimeUnit.MINUTES);
    private static final long sirenOnDurationMs = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    private static final long sirenPauseMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    /**
     * Channel ids handed to NotificationUtils.notify. Android stores a channel's user settings by
     * its id, so changing an id here starts a fresh channel and leaves the user's earlier choices
     * on the old one.
     */
    public static final String CHANNEL_ID_SAFE_AREA = "notification.receiver.SAFE_AREA";
    public static final String CHANNEL_ID_MASSAGE_LOCATION = "notification.receiver.MESSAGE_LOCATION";
    public static final String CHANNEL_ID_LOCATION_PERMISSION = "notification.receiver.CHANNEL_ID_LOCATION_PERMISSION";
    public static final String CHANNEL_ID_REQUEST_FRIEND_ADD = "notification.receiver.CHANNEL_ID_REQUEST_FRIEND_ADD";
    public static final String CHANNEL_ID_MASSAGE = "notification.receiver.MESSAGE";
    public static final String CHANNEL_ID_BRODCAST = "notification.receiver.BRODCAST";
    public static final String CHANNEL_ID_EMERGENCY_MASSAGE = "notification.receiver.EMERGENCY_MESSAGE";
    public static final String CHANNEL_ID_BASE_MESSAGE = "notification.receiver.BASE_MESSAGE";
    public static final String CHANNEL_ID_BASE = "notification.receiver.BASE";
    public static final String CHANNEL_ID_SHARELOCATION = "notification.receiver.SHARELOCATION";
    public static final String CHANNEL_ID_SHARELOCATION_RUNNING = "notification.receiver.SHARELOCATION_RUNNING";
    public static final String CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE = "notification.receiver.mdm.NOTIFY_BASE_MESSAGE";
    public static final String CHANNEL_ID_MDM_NOTIFY_NEW_INSTALLED_APP_MESSAGE = "notification.receiver.mdm.NOTIFY_NEW_INSTALLED_APP_MESSAGE";

    /**
     * Fixed channel names for the two MDM channels; the other channels take localised names from
     * StringRes at post time.
     */
    public static final String CHANNEL_NAME_MDM_NOTIFY_BASE_MESSAGE = "MDM_NOTIFY_BASE_MESSAGE";
    public static final String CHANNEL_NAME_MDM_NOTIFY_NEW_INSTALLED_APP_MESSAGE = "MDM_NOTIFY_NEW_INSTALLED_APP_MESSAGE";


    /**
     * Set in onCreate; supplies the config target, the start-up activity class, lifecycle
     * callbacks and the last emergency call uid used to suppress notices.
     */
    private EmergencyApplication application;

    /**
     * The service itself, assigned in onCreate before registerReceivers; anonymous listeners reach
     * it through getContextRef.
     */
    private Context context;

    private ReceiverMqttClient2 messageClient;

    /**
     * Both alarm PendingIntents use request code 0 but carry different actions, so Android keeps
     * them as two separate PendingIntents; onDestroy cancels each through alarmManager.
     */
    private PendingIntent pingIntent;

    private PendingIntent validServiceIntent;
    private AlarmManager alarmManager;

    /**
     * Static so the next showBroadcastDialog call can dismiss the dialog still open, including
     * calls from onBroadcastMessageFor that pass a context other than this service.
     */
    private static AlertDialog dialog;

    private boolean destroyed;

    private IntegrationBroadcaster serviceConnector;

    /**
     * loaded guards onFirstStart and validationStarted guards markStarted, so repeated start
     * commands or validations never post the foreground notice or arm the alarms a second time in
     * one instance.
     */
    private boolean loaded, validationStarted;

    /**
     * Read from preferences on every validation; a null value makes startValidService shut the
     * service down.
     */
    private String receiverId;

    /**
     * Reported to callers of ACTION_REQ_SERVICE_CONNECTION_STATUS through sendConnectionStatus.
     */
    private boolean connected;

    private PowerManager powerManager;

    private NotificationManager notificationManager;

    /**
     * Boxed so null means foreground mode was never entered; stopForegroundNotice treats null and
     * false alike.
     */
    private Boolean foregroundStarted;

    /**
     * Built once in onFirstStart and passed to startForeground.
     */
    private Notification hiddenNotification;

    /**
     * Elapsed-realtime ms of the first siren tick, or 0 when no alarm runs. A new emergency
     * message while the alarm runs resets it to now, which restarts the 660,000 ms limit.
     */
    private long alarmStartTime;

    /**
     * Stream id returned by SoundPool.play; the loop pauses and resumes this stream instead of
     * replaying the sample.
     */
    private int soundStreamId;

    private Vibrator vibrator;

    /**
     * Start of the current sound-on phase, or 0 while paused; runSirenLoopNow compares it with
     * sirenOnDurationMs to switch phases.
     */
    private long sirenStartTime;

    /**
     * cmd of the last stored emergency-call message; ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL
     * cancels only when its cmd extra equals this.
     */
    private int lastEmergencyCmd;

    /**
     * Created on the first siren tick that allows sound and released in stopEmergencyAlarm. Its
     * presence also tells stopEmergencyAlarm that audio settings were changed and must be written
     * back.
     */
    private SoundPool soundPool;

    /**
     * Audio mode and alarm volume captured just before the siren raises the volume and turns on
     * the speakerphone; stopEmergencyAlarm restores both.
     */
    private int savedAudioMode;

    private int savedAlarmVolume;

    /**
     * Comma-separated labels of newly installed apps, grown by each new-app MDM message so one
     * notice lists them all; emptied when that notice is swiped away or opened with loadType 1.
     */
    private final StringBuilder newAppNames = new StringBuilder();

    /**
     * Maps a call uid or share-location session id to the elapsedRealtime of its first don't-show
     * tap. While a key is present, matching notices are skipped; startValidService drops keys
     * older than one day.
     */
    private final Map dontShowTimes = new HashMap();

    /**
     * Bound to the Looper of the thread that constructs the service. Codes: 1 runs
     * startValidService, 2 runs one siren tick, 3 sends the message-list refresh broadcast.
     */
    private final Handler handler = new ServiceHandler(this);

    /**
     * Static and holding the service weakly, so delayed messages do not keep a destroyed service
     * reachable; once the reference is cleared, messages are dropped.
     */
    private static class ServiceHandler extends Handler {

        private final WeakReference serviceRef;

        private ServiceHandler(ReceiverMainService service) {
            this.serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message message) {
            ReceiverMainService service = (ReceiverMainService) this.serviceRef.get();
            if (service == null) {
                return;
            }

            if (message.what == 1) {
                startValidServiceFor(service);
            } else if (message.what == 2) {
                runSirenLoop(service);
            } else if (message.what == 3) {
                // Only sends the broadcast; the debounce lives in onEmergencyCallMessage, which
                // removes any pending code 3 before posting a new one.
                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(ACTION_NEW_RECEIVER_MESSAGES));
            }
        }
    }

    /**
     * One receiver serves both the context registration and the LocalBroadcastManager registration
     * and branches on the action string.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug(" receiver broadcast action >> " + intent.getAction());

            String action = intent.getAction();
            // First chain only re-arms timers: each ping or validation broadcast schedules the
            // next one through AlarmUtils.start, so a chain keeps going only while its broadcasts
            // arrive. A ping does nothing more.
            if (PublicBroadcastToaster.isAction(action, ReceiverMainService.ACTION_PING)) {
                AlarmUtils.start(context, ReceiverMainService.getPingInterval(), ReceiverMainService.getPingIntent(ReceiverMainService.this));
            } else if (PublicBroadcastToaster.isAction(action, ReceiverMainService.ACTION_VALID_SERVICE)) {
                AlarmUtils.start(context, ReceiverMainService.getValidServiceInterval(), ReceiverMainService.getValidServiceIntent(ReceiverMainService.this));
            }

            // Separate second chain: a validation broadcast reaches both chains, so it re-arms its
            // alarm above and also runs startValidService here.
            if (PublicBroadcastToaster.isAction(action, ReceiverMainService.ACTION_VALID_SERVICE)) {
                ReceiverMainService.startValidServiceFor(ReceiverMainService.this);
                log.error(">>>>>>>>>>>>> check 4");
            } else if (PublicBroadcastToaster.isAction(action, ACTION_NOTIFICATION_RECEIVER_MAIN)) {
                // Opens the app's launcher activity from the service context when the main notice
                // is tapped.
                Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(startIntent);
            } else if (PublicBroadcastToaster.isAction(action, "com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST")) {
                // Message and notification id come as extras; a missing id falls back to 0, which
                // then is the id the dialog's OK button cancels.
                BroadcastMessage message = (BroadcastMessage) intent.getSerializableExtra("msg");
                ReceiverMainService.showBroadcastDialogFor(ReceiverMainService.this, intent.getIntExtra("id", 0), message);
            } else if (PublicBroadcastToaster.isAction(action, ReceiverMainService.ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION) || PublicBroadcastToaster.isAction(action, ReceiverMainService.ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION)) {
                // Shared by call and share-location notices, so the uid extra holds a call uid or
                // a session id. Only the first tap's time is stored, so later taps do not push
                // back the one-day expiry that startValidService applies.
                String receiverUid = intent.getStringExtra("uid");
                int notificationId = intent.getIntExtra("notificationId", -1);
                log.debug("add don`t show notification >> " + receiverUid + " notificationId=" + notificationId);

                if (!ReceiverMainService.this.dontShowTimes.containsKey(receiverUid)) {
                    ReceiverMainService.this.dontShowTimes.put(receiverUid, SystemClock.elapsedRealtime());
                }

                // The notificationId extra defaults to -1 when absent.
                NotificationUtils.cancel(context, notificationId);
            } else if (action.equals(ReceiverMainService.ACTION_SHARE_LOCATION_SYNC)) {
                // Rebuilds the request as a ShareLocationSyncMessage and forwards it through
                // IntegrationBroadcaster on the integration action; a missing type extra becomes
                // -1.
                int syncType = intent.getIntExtra("type", -1);
                String senderDeviceId = intent.getStringExtra("deviceId");
                String sessionId = intent.getStringExtra("sessionId");

                log.debug("send loc sync. devicedId=" + senderDeviceId + " sessionId=" + sessionId);

                ShareLocationSyncMessage shareLocationSyncMessage = new ShareLocationSyncMessage();
                shareLocationSyncMessage.setType(syncType);
                shareLocationSyncMessage.setDeviceId(senderDeviceId);
                shareLocationSyncMessage.setSessionId(sessionId);

                IntegrationBroadcaster.send(context, "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_SYNC_MESSAGE", shareLocationSyncMessage);
            } else if (action.equals(ReceiverMainService.ACTION_SHOW_CONTROL_MODE_ACT_BACKGROUND_WARNING)) {
                // Warns only when the application's lifecycle callbacks say the app is not in the
                // foreground.
                if (!ReceiverMainService.getApplicationRef(ReceiverMainService.this).getLifecycleCallbacks().isForeground()) {
                    ReceiverMainService.showBackgroundWarningFor(ReceiverMainService.this);
                }
            } else if (action.equals(ACTION_HIDDEN_SERVICE_NOTIFICATION)) {
                // do nothing...
            } else if (action.equals(ACTION_REQ_SERVICE_CONNECTION_STATUS)) {
                // Answers a status request by broadcasting the current connected flag on
                // ACTION_SERVICE_CONNECTION_STATUS.
                ReceiverMainService.sendConnectionStatusFor(ReceiverMainService.this, ReceiverMainService.isConnected(ReceiverMainService.this));
            } else if (action.equals(ReceiverMainService.ACTION_RECEIVER_DEVICE_MDM)) {
                int loadType = intent.getIntExtra("loadType", 0);
                // loadType 1 means the new-apps list is being opened, so the accumulated names are
                // cleared and the next new-app notice starts a fresh list; loadType 0 leaves them.
                if (loadType == 1) {
                    ReceiverMainService.getNewAppNames(ReceiverMainService.this).delete(0, ReceiverMainService.getNewAppNames(ReceiverMainService.this).length());
                }

                Intent i = new Intent(context, ReceiverDeviceMdmActivity.class);
                i.putExtra("deviceId", intent.getStringExtra("deviceId"));
                i.putExtra("loadType", loadType);
                // NEW_TASK is required when starting an activity from a non-activity context such
                // as this receiver.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (action.equals(ACTION_DELETE_NOTIFICATION)) {
                // Arrives as the delete intent of the new-app notice; swiping the notice away
                // clears the accumulated names.
                String type = intent.getStringExtra("type");
                if (type != null && type.equals("newInstalledApps")) {
                    ReceiverMainService.getNewAppNames(ReceiverMainService.this).delete(0, ReceiverMainService.getNewAppNames(ReceiverMainService.this).length());
                }
            } else if (action.equals(ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL)) {
                int lastCmd = intent.getIntExtra("cmd", -1);
                int notificationId = intent.getIntExtra("notificationId", -1);
                // Cancels only when the cmd matches the latest stored emergency cmd. For example,
                // after a 21004 message replaced a 21002 notice under the same id, a cancel
                // carrying 21002 is ignored and the newer notice stays.
                if (lastCmd != -1 && ReceiverMainService.getLastEmergencyCmd(ReceiverMainService.this) == lastCmd) {
                    NotificationUtils.cancel(context, notificationId);
                }
            } else if (action.equals(ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL)) {
                ReceiverMainService.stopEmergencyAlarmFor(ReceiverMainService.this);
            }
        }
    };

    /**
     * Notification PendingIntents for the MDM and delete actions are ordinary broadcasts, so they
     * need a context registration; RECEIVER_NOT_EXPORTED keeps other apps from reaching it. Every
     * other action is registered on LocalBroadcastManager.
     */
    private void registerReceivers() {
        IntentFilter defaultFilter = new IntentFilter();
        defaultFilter.addAction(ACTION_RECEIVER_DEVICE_MDM);
        defaultFilter.addAction(ACTION_DELETE_NOTIFICATION);
        defaultFilter.setPriority(1000);
        registerReceiver(actionReceiver, defaultFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1000);
        intentFilter.addAction(ACTION_SHARE_LOCATION_SYNC);
        intentFilter.addAction(ACTION_SHOW_CONTROL_MODE_ACT_BACKGROUND_WARNING);
        intentFilter.addAction(ACTION_HIDDEN_SERVICE_NOTIFICATION);
        intentFilter.addAction(ACTION_REQ_SERVICE_CONNECTION_STATUS);
        intentFilter.addAction(ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL);
        intentFilter.addAction(ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL);

        // PublicBroadcastToaster.addFilterActions adds the remaining actions, the same ones
        // actionReceiver tests with PublicBroadcastToaster.isAction.
        PublicBroadcastToaster.addFilterActions(intentFilter, ACTION_PING, ACTION_VALID_SERVICE, ACTION_NOTIFICATION_RECEIVER_MAIN, "com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST", ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION, ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);

        // Built with this service passed in and told to listen; onDestroy destroys it.
        serviceConnector = new IntegrationBroadcaster(context, this);
        this.serviceConnector.listen();
    }

    /**
     * Tells listeners the service is invalid and stops it; stopSelf leads to onDestroy, which does
     * the actual cleanup.
     */
    private void shutdown() {
        log.info("release and onDestory.");

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_INVALID_SERVICE));
        this.stopSelf();
    }

    /**
     * Sent on the service context so any screen registered for ACTION_SERVICE_CONNECTION_STATUS
     * gets the flag in the connected extra.
     */
    private void sendConnectionStatus(boolean status) {
        Intent intent = new Intent(ACTION_SERVICE_CONNECTION_STATUS);
        intent.putExtra("connected", status);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        log.debug("send connection status >> " + status);
    }

    /**
     * Shows one operator message at a time: any open dialog is dismissed first. Priority 0, 10 or
     * 999 prefixes the title with the matching label; any other priority keeps the plain title.
     */
    private static void showBroadcastDialog(Context context, int id, BroadcastMessage broadcastMessage) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        String title = context.getString(StringRes.src_s_rm_message);
        switch (broadcastMessage.getPriority()) {
            case 0:
                title = context.getString(StringRes.src_s_rm_priority_normal) + " " + title;
                break;
            case 10:
                title = context.getString(StringRes.src_s_rm_priority_high) + " " + title;
                break;
            case 999:
                title = context.getString(StringRes.src_s_rm_priority_max) + " " + title;
                break;
        }

        // Back and outside taps cannot close it; the positive button cancels the notification with
        // the given id, so closing the dialog also clears the notice.
        dialog = (new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.AppTheme))).setCancelable(false).setIcon(MipmapResourceIds.ic_launcher_receiver).setTitle(title).setMessage(broadcastMessage.getMessage()).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(id);
            }
        }).create();

        DialogUtils.showSystemError(context, dialog);
    }

    /**
     * OK starts ReceiverControlEmergencyCallActivity in a new task; the negative button only
     * closes the dialog.
     */
    private void showBackgroundWarning() {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleIds.AppTheme)).setTitle("Recording Warning").setMessage("The emergency alarm app is in background mode. video currently being will not be recorded !!!\n\nMove to control mode again?").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ReceiverMainService.getContextRef(ReceiverMainService.this), ReceiverControlEmergencyCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ReceiverMainService.this.startActivity(intent);
            }
        }).setNegativeButton(android.R.string.no, null).create();
        DialogUtils.showSystemAlert(this, dialog);
    }

    /**
     * Handles lock (notification id 4) and unlock (any other id, in practice 5). It first relays a
     * synthetic status message of type 2 with notificationId 3 on the same local action that
     * onDeviceMdmNotifyMessage uses for type-2 status, so open screens update the same way.
     */
    private void notifyMdmLockState(DeviceMdmNotifyMessage deviceMdmNotifyMessage) {
        DeviceMdmNotifyStatusMessage statusMessage = new DeviceMdmNotifyStatusMessage(deviceMdmNotifyMessage.getDeviceId(), 2);
        statusMessage.setNotificationId(3);

        // lock becomes 1 for id 4 and 0 otherwise.
        if (deviceMdmNotifyMessage.getNotificationId() == 4) {
            statusMessage.setLock(1);
        } else {
            statusMessage.setLock(0);
        }

        Intent broadcastIntent = new Intent("com.lanravex.android.emergency.act.receiver.ACTION_NOFITY_MESSAGE");
        broadcastIntent.putExtra("msg", statusMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // The user notice is posted only when the device is known locally, since its display
        // nickname goes into the text.
        if (EmergencyDatabaseDao.getReceiverDeviceCount(this.context, deviceMdmNotifyMessage.getDeviceId()) > 0) {
            ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, deviceMdmNotifyMessage.getDeviceId());

            String title = deviceMdmNotifyMessage.getNotificationId() == 4 ? this.getString(StringRes.src_s_rm_mdm_force_native_lock_title) : this.getString(StringRes.src_s_rm_mdm_force_native_unlock_title);
            String text = deviceMdmNotifyMessage.getNotificationId() == 4 ? this.getString(StringRes.src_s_rm_mdm_force_native_lock_message, receiverDevice.getDisplayNickname()) : this.getString(StringRes.src_s_rm_mdm_force_native_unlock_message, receiverDevice.getDisplayNickname());

            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(1).setTicker(text).setContentTitle(title).setContentText(text).setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setAutoCancel(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            NotificationUtils.notify(this, MDM_NOTIFY_BASE_NOTIFICATION_ID, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE, CHANNEL_NAME_MDM_NOTIFY_BASE_MESSAGE, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).setEnableVibration(true).build());
        }
    }

    /**
     * Ends the continuous alarm: cancels the emergency notice, drops pending siren ticks and stops
     * vibration. Also called from onDestroy, from ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL
     * and when the loop passes its time limit.
     */
    private void stopEmergencyAlarm() {
        log.debug("stop loop emergency call continuous alarm.");

        log.debug(">>>>>>>>>>>>>>>>>>>>>>>>> ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL" + " EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID");
        NotificationUtils.cancel(this.context, EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID);

        handler.removeMessages(2);

        // Zero marks no alarm running, so the next alarm's first tick starts a new 660,000 ms
        // window.
        this.alarmStartTime = 0L;

        if (this.vibrator != null) {
            this.vibrator.cancel();
        }

        // Audio is restored only when a SoundPool exists, because only its creation saved mode and
        // volume; otherwise the saved fields hold values that were never captured for this alarm.
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(this.savedAudioMode);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.savedAlarmVolume, 0);
        }
    }

    /**
     * Leaves foreground mode only if it was entered, then cancels the foreground id in any case so
     * no hidden notice stays posted.
     */
    private void stopForegroundNotice() {
        if (this.foregroundStarted != null && this.foregroundStarted) {
            stopForeground(true);
            this.foregroundStarted = false;
        }

        this.notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
    }

    /**
     * Runs on first start, on each validation broadcast, on handler code 1 and on
     * onServiceValidMessage. It shuts the service down when the device is not set up as a receiver
     * or has no stored receiverId; otherwise it prunes don't-show entries, arms the alarms once
     * and starts cleanup.
     */
    private void startValidService() {
        log.info("starting valid service >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");

        if (!DeviceSession.isServiceTypeReceiver(this)) {
            log.error("service type is not receiver. shutdown. !!!");
            shutdown();
            return;
        }

        this.receiverId = PrefUtils.get(this).getString("receiverId", null);
        if (this.receiverId == null) {
            log.error("receiver id is null. shutdown. !!!");
            shutdown();
            return;
        } else {
            if (!this.dontShowTimes.isEmpty()) {
                // Keeps a don't-show entry for one day: an entry stored at elapsed 10,000 ms is
                // removed by the first validation after 86,410,000 ms. Removal goes through the
                // iterator so the map can shrink while it is walked.
                long remainMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                Iterator iterator = this.dontShowTimes.values().iterator();

                while (iterator.hasNext()) {
                    long time = (long) iterator.next();
                    if (time + remainMs < SystemClock.elapsedRealtime()) {
                        iterator.remove();
                    }

                    log.info("remain dont show noti size >> " + this.dontShowTimes.size());
                }
            }
        }

        log.debug("receiverId >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + this.receiverId);

        // Alarms are armed only after both checks pass, so a service that shuts down never
        // schedules pings.
        this.markStarted();

        // Cleanup runs through BackgroundExecutor; the task holds the service weakly.
        BackgroundExecutor.execute(new ExpiredMessageCleanupTask(this));
    }

    /**
     * Static accessors used by the handler, the nested task and anonymous listeners to reach
     * private state; each only forwards to the field or method of the service passed in.
     */
    static EmergencyApplication getApplicationRef(ReceiverMainService service) {
        return service.application;
    }

    static boolean isConnected(ReceiverMainService service) {
        return service.connected;
    }

    static Context getContextRef(ReceiverMainService service) {
        return service.context;
    }

    static int getLastEmergencyCmd(ReceiverMainService service) {
        return service.lastEmergencyCmd;
    }

    static Map getDontShowTimes(ReceiverMainService service) {
        return service.dontShowTimes;
    }

    static StringBuilder getNewAppNames(ReceiverMainService service) {
        return service.newAppNames;
    }

    static NotificationManager getNotificationManager(ReceiverMainService service) {
        return service.notificationManager;
    }

    static PendingIntent getPingIntent(ReceiverMainService service) {
        return service.pingIntent;
    }

    static PendingIntent getValidServiceIntent(ReceiverMainService service) {
        return service.validServiceIntent;
    }

    static void runSirenLoop(ReceiverMainService service) {
        service.runSirenLoopNow();
    }

    static void handleLocationResultFor(ReceiverMainService service, LocationAccessResultMessage message) {
        service.handleLocationResult(message);
    }

    static void sendConnectionStatusFor(ReceiverMainService service, boolean status) {
        service.sendConnectionStatus(status);
    }

    static void showBroadcastDialogFor(Context service, int id, BroadcastMessage broadcastMessage) {
        showBroadcastDialog(service, id, broadcastMessage);
    }

    static void showBackgroundWarningFor(ReceiverMainService service) {
        service.showBackgroundWarning();
    }

    static void stopEmergencyAlarmFor(ReceiverMainService service) {
        service.stopEmergencyAlarm();
    }

    static void startValidServiceFor(ReceiverMainService service) {
        service.startValidService();
    }

    static long getPingInterval() {
        return ReceiverMainService.pingIntervalMs;
    }

    static long getValidServiceInterval() {
        return ReceiverMainService.validServiceIntervalMs;
    }

    static Logger getLog() {
        return ReceiverMainService.log;
    }

    /**
     * Arms the ping and validation alarms once per instance; after that, actionReceiver re-arms
     * each alarm as its broadcast arrives.
     */
    private void markStarted() {
        if (this.validationStarted) {
            return;
        }
        this.validationStarted = true;

        AlarmUtils.start(this, getPingInterval(), this.pingIntent);
        AlarmUtils.start(this, getValidServiceInterval(), this.validServiceIntent);
    }

    /**
     * Called first in onCreate so the notification, alarm, power and vibrator services are ready
     * for everything that follows.
     */
    private void initSystemServices() {
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Its body runs once per instance although onStartCommand calls it on every start. It enters
     * the foreground before anything else, which Android expects soon after a foreground-service
     * start such as the one onTaskRemoved makes, then validates.
     */
    private void onFirstStart(Intent intent) {
        if (this.loaded) {
            log.warn("service is loaded. [ignored]");
            return;
        }

        this.loaded = true;

        this.hiddenNotification = NotificationUtils.getHiddenNotification(this, this.context.getString(StringRes.app_name), this.context.getString(StringRes.src_nc_hidden_started_service));
        // foregroundStarted becomes true only after startForeground, which stopForegroundNotice
        // relies on.
        startForeground(FOREGROUND_NOTIFICATION_ID, this.hiddenNotification);
        this.foregroundStarted = true;

        this.startValidService();
    }

    /**
     * Runs when the sample finishes loading; plays it at full left and right volume, priority 0,
     * looping without end (-1) at normal rate, and keeps the stream id for pause and resume.
     */
    private void playAlarmSound(SoundPool soundPool, int sampleId, int status) {
        log.debug("play sound >> ");

        this.soundStreamId = soundPool.play(sampleId, 1, 1, 0, -1, 1);
    }

    /**
     * One tick of the continuous alarm, run by handler code 2. The first tick records
     * alarmStartTime; any tick more than 660,000 ms later stops the alarm instead of ringing, so a
     * tick at 661,000 ms after the start only stops.
     */
    private void runSirenLoopNow() {
        if (this.alarmStartTime > 0L) {
            if (SystemClock.elapsedRealtime() - this.alarmStartTime > ReceiverMainService.alarmMaxDurationMs) {
                this.stopEmergencyAlarm();
                return;
            }
        } else {
            this.alarmStartTime = SystemClock.elapsedRealtime();
        }

        // Sound is on unless the emergencyCallForceNotificationSound preference is false; without
        // it only vibration runs.
        SharedPreferences defaultPrefs = PrefUtils.get(PrefUtils.def(this));
        if (defaultPrefs.getBoolean("emergencyCallForceNotificationSound", true)) {

            // Set up once per alarm: audio state is saved before any change, the alarm stream goes
            // to its maximum volume, communication mode and speakerphone are turned on, and
            // loading starts. Playback begins in the load listener, not here.
            if (this.soundPool == null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                this.soundPool = (new SoundPool.Builder()).setAudioAttributes(audioAttributes).setMaxStreams(1).build();
                this.soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
                    playAlarmSound(soundPool, sampleId, status);
                });

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                this.savedAudioMode = audioManager.getMode();
                this.savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);

                this.soundPool.load(this, RawResourceIds.sound_emergency_call_receiver_alarm, 1);
            }
        }

        // On-off cycle: a tick with sirenStartTime 0 starts the on phase and resumes sound; later
        // ticks come every 1,000 ms, and the first one more than 10,000 ms into the phase pauses
        // sound, clears sirenStartTime and waits 60,000 ms. Example: on phase from 0 s, ticks at 1
        // to 10 s keep ringing, the 11 s tick pauses, the 71 s tick resumes.
        long recheckDelayMs = 1000;
        if (this.sirenStartTime == 0L) {
            this.sirenStartTime = SystemClock.elapsedRealtime();

            if (this.soundPool != null) {
                this.soundPool.resume(this.soundStreamId);
            }
        } else if (SystemClock.elapsedRealtime() - this.sirenStartTime > ReceiverMainService.sirenOnDurationMs) {
            recheckDelayMs = ReceiverMainService.sirenPauseMs;
            this.sirenStartTime = 0L;

            if (this.soundPool != null) {
                this.soundPool.pause(this.soundStreamId);
            }
        }

        // Every tick vibrates once (repeat -1 means no repeat) with a 1,200 ms pattern of silent
        // and pulsed segments, so vibration comes each second in the on phase and once a minute
        // during the pause.
        VibrationEffect effect = VibrationEffect.createWaveform(new long[] { 100L, 100, 0L, 400L, 0L, 200L, 0L, 400L }, new int[] { 0, 50, 0, 100, 0, 50, 0, 150 }, -1);
        vibrator.vibrate(effect);

        // Removing first keeps only one tick pending, even when the loop is also started from
        // onEmergencyCallMessage.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, recheckDelayMs);
        log.debug("loop emergency call continuous alarm >> next time >> " + (recheckDelayMs / 1000L) + " s.");
    }

    /** 친구의 위치 응답을 친구 목록에 저장한다 */
    public static void saveFriendLocation(Context context, LocationAccessResultMessage msg) {
        // Looks the friend up by the message's device id; when none matches, nothing is written.
        FriendInfo friendInfo = EmergencyDatabaseDao.getDBUserDeviceIdByIphone(context, msg.getDeviceId());
        if (friendInfo != null) {
            friendInfo.setAddr(msg.getAddr());
            friendInfo.setLocation(new LatLng(msg.getLatitude(), msg.getLongitude()));
            friendInfo.setCountryCode(msg.getCountryCode());
            friendInfo.setTime(msg.getTimestamp());

            // Both the updated friend object and the original message are handed to the store
            // call.
            EmergencyDatabaseDao.setDBFriendLocation(context, friendInfo, msg);
        }
    }

    /**
     * When FriendAlarmMainActivity reports the app in the background, only the friend's location
     * is stored. Otherwise the result is also broadcast, stored as an emergency-call location
     * message with cmd 21010, and announced in a low-priority notice; a type-R result additionally
     * opens LocationAlarmActivity.
     */
    private void handleLocationResult(LocationAccessResultMessage msg) {
        log.debug(">>>>>>>>> receiver procOnDeviceLocationAccessResultMessage isAppBackground:" + FriendAlarmMainActivity.isAppBackground + ", msg:" + msg.toString());
        if (FriendAlarmMainActivity.isAppBackground) {
            saveFriendLocation(context, msg);

            return;
        } else {
            // 친구 알림 화면이 열린 적 없어도 (보호자 홈에서 물었거나 앱이 닫혀 있어도) 친구 목록의 위치를 바꾼다
            saveFriendLocation(context, msg);

            // Open map screens listen for this action and receive the raw result.
            Intent intent = new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_USER_LOCATION");
            intent.putExtra("msg", msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            ReceiverMessage.EmergencyCallLocationMessage emergencyCallLocationMessage = new ReceiverMessage.EmergencyCallLocationMessage();
            emergencyCallLocationMessage.setCmd(21010);
            emergencyCallLocationMessage.setLatitude(msg.getLatitude());
            emergencyCallLocationMessage.setLongitude(msg.getLongitude());
            emergencyCallLocationMessage.setProvider(msg.getProvider());
            // cmd 29 gives type R and anything else, which from
            // onDeviceLocationAccessResultMessage means cmd 32, gives A; only R later opens the
            // alarm screen.
            emergencyCallLocationMessage.setType(msg.getCmd() == 29 ? "R" : "A");
            emergencyCallLocationMessage.setUid(msg.getUid());
            emergencyCallLocationMessage.setMessageId(msg.getMessageId());
            emergencyCallLocationMessage.setDeviceId(msg.getDeviceId());
            emergencyCallLocationMessage.setTimestamp(msg.getTimestamp());

            // This branch is taken for every result code other than 4: codes 1 and 3 both pass,
            // while 4 goes to the else branch, which only logs and returns.
            if (msg.getResultCode() == 1 || msg.getResultCode() != 4) {
                // The row sequence from the insert travels in the broadcast so listeners can match
                // the stored row.
                long seq = EmergencyDatabaseDao.insertReceiverEmergencyCallMessage(this, emergencyCallLocationMessage);

                Intent i = new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE");
                i.putExtra("message", emergencyCallLocationMessage);
                i.putExtra("seq", seq);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                String channelName = this.context.getString(StringRes.src_s_rm_channel_recv_base_message);
                // Formatted once and reused in both the notice text and the alarm-screen message.
                String dateTime = DateUtils.getDateTime(2, 2, new Date(msg.getTimestamp()));
                // Provider 1 is shown as GPS and any other provider as NETWORK.
                Spanned message =

                        Html.fromHtml(getString(StringRes.src_s_rm_emergency_location_text, msg.getProvider() == 1 ? "GPS" : "NETWORK", MapHelper.getLocaleSimpleAddress(msg.getAddr()), dateTime));

                String title = this.getString(StringRes.src_s_rm_receive_device_location_ticker);
                String text = this.getString(StringRes.src_s_rm_receive_device_location_title);

                Intent startIntent = new Intent(context, application.getConfig().getStartUpActivity());
                // Tapping opens the configured start-up activity; FLAG_UPDATE_CURRENT refreshes
                // the extras of an existing PendingIntent with the same request code.
                PendingIntent intent2 = PendingIntent.getActivity(context, BASE_MESSAGE_NOTIFICATION_ID, startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_BASE_MESSAGE)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_LOW).setTicker(title).setContentTitle(text).setContentText(message).setStyle((new NotificationCompat.BigTextStyle()).bigText(message)).setContentIntent(intent2).setAutoCancel(true);

                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

                int notificationImportance = NotificationManager.IMPORTANCE_LOW;
                // When NotificationUtils.isShowNotification returns true for this id, the notice
                // is posted silent, without sound or vibration, and with importance NONE.
                if (NotificationUtils.isShowNotification(context, BASE_MESSAGE_NOTIFICATION_ID)) {
                    notificationImportance = NotificationManager.IMPORTANCE_NONE;
                    builder.setSilent(true);
                    builder.setSound(null);
                    builder.setVibrate(null);
                }

                log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>> procOnDeviceLocationAccessResultMessage 노티 생성");

                NotificationUtils.notify(context, BASE_MESSAGE_NOTIFICATION_ID, CHANNEL_ID_BASE_MESSAGE, channelName, notificationImportance, NotificationCompat.PRIORITY_LOW, builder, (new NotificationUtils.NotificationOptions.Builder()).setIconColor(getResources().getColor(ColorRes.new_color_accent)).setEnableVibration(false).setShowBadge(false).build());

                ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this, msg.getDeviceId());

                // Display name: empty for an unknown device, the name alone when the nickname is
                // null, otherwise name(nickname), e.g. A(B).
                Spanned alarmMessage = Html.fromHtml(getString(StringRes.dialog_location_alarm_message, (receiverDevice == null ? "" : receiverDevice.getNickname() == null ? receiverDevice.getName() : receiverDevice.getName() + "(" + receiverDevice.getNickname() + ")"), dateTime, MapHelper.getLocaleSimpleAddress(msg.getAddr())));

                // The alarm screen opens only for type R and only when the config target is empty
                // or differs from "gimcheon".
                if (emergencyCallLocationMessage.getType().equals("R") && !(!TextUtils.isEmpty(application.getConfig().getTarget()) && application.getConfig().getTarget().equals("gimcheon"))) {
                    Intent alarmIntent = new Intent(context, LocationAlarmActivity.class);
                    alarmIntent.putExtra("title", text);
                    alarmIntent.putExtra("message", alarmMessage);
                    alarmIntent.putExtra("msg", msg);
                    alarmIntent.putExtra("deviceId", msg.getDeviceId());
                    alarmIntent.putExtra("icon", MipmapResourceIds.ic_launcher_receiver);
                    alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(alarmIntent);
                }

            } else {
                log.debug(">>>>>>>>>> 위치 정보 리턴 실패 code 4 , 위치권한이 없습니다 " + msg.getDeviceId() + ", name: " + msg.getResultCode());
                return;
            }
        }
    }

    /**
     * Builds a broadcast PendingIntent; on API 30 and above it adds FLAG_IMMUTABLE to whatever
     * flags the caller passed, and below that it uses them as given.
     */
    public PendingIntent newPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= 30) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }

        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * Relays the approved certificate message to local listeners as-is.
     */
    @Override
    public void onApprovedMessage(ReceiverMessage.ApprovedMessage message) {
        log.debug("approved message = " + message.getCertNumber() + ", " + message);
        log.debug("approved message deviceMessage = " + message.getCertNumber() + ", " + message + " , " + message.getDeviceId());
        Intent i = new Intent("com.lanravex.android.emergency.ACTION_APPROVED_CERT_NUMBER");
        i.putExtra("msg", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Returns null, so binding is refused and the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Forwards to the static helper so the same display code also works from other contexts.
     */
    @Override
    public void onBroadcastMessage(BroadcastMessage message) {
        onBroadcastMessageFor(this, message);
    }

    /** The operator's message (cmd 13): its notification, and its dialog now and on the notification's tap; a user's phone (UserMainService) shows it so too. */
    static void onBroadcastMessageFor(Context context, BroadcastMessage message) {
        log.debug(">>>>>>>>>>>>>>>>>> receiveMainService onBroadcastMessage + " + message);
        // Wakes the screen, passing 5000 to WakeLockUtils.createWakeUp with a tag naming this
        // notice.
        WakeLockUtils.createWakeUp(context, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "notification_broadcast_message", 5000);

        Intent intent = new Intent(context, ReceiverPublicBroadcastToaster.class);
        intent.setAction("com.lanravex.android.emergency.service.ACTION_SHOW_BROADCAST");
        intent.putExtra("msg", message);
        intent.putExtra("id", BROADCAST_NOTIFICATION_ID);

        // FLAG_UPDATE_CURRENT swaps in the newest message, so tapping never shows an older
        // broadcast's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, BROADCAST_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(BROADCAST_NOTIFICATION_ID);

        // The earlier notice was cancelled just above, so this one is posted fresh rather than
        // updated in place.
        String channelName = context.getString(StringRes.src_s_rm_channel_brodcast);
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(context, CHANNEL_ID_BRODCAST)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_HIGH).setTicker(context.getString(StringRes.src_s_rm_receive_message)).setStyle((new NotificationCompat.BigTextStyle()).bigText(message.getMessage())).setContentTitle(context.getString(StringRes.src_s_rm_receive_message_2)).setContentText(message.getMessage()).setContentIntent(pendingIntent).setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        NotificationUtils.notify(context, BROADCAST_NOTIFICATION_ID, CHANNEL_ID_BRODCAST, channelName, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).setEnableVibration(true).build());

        // The dialog is also shown at once, closing any dialog still open.
        showBroadcastDialog(context, BROADCAST_NOTIFICATION_ID, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        application = (EmergencyApplication) getApplicationContext();

        log.debug(">>>>>>>>>>>> ReceiverMainService onCreate() <<<<<<<<<<<<<<");

        // Order matters: context is assigned above, then system services, then the alarm
        // PendingIntents, and registerReceivers last because it hands context to
        // IntegrationBroadcaster.
        this.initSystemServices();
        // Alarms target ReceiverPublicBroadcastToaster explicitly rather than the local receiver.
        this.pingIntent = this.newPendingIntent(this, 0, new Intent(this, ReceiverPublicBroadcastToaster.class).setAction(ACTION_PING), PendingIntent.FLAG_UPDATE_CURRENT);
        this.validServiceIntent = this.newPendingIntent(this, 0, new Intent(this, ReceiverPublicBroadcastToaster.class).setAction(ACTION_VALID_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT);
        this.registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Marks the instance as being torn down before any cleanup step runs.
        this.destroyed = true;

        // Drops every pending siren tick, refresh and validation message before the rest of the
        // cleanup.
        handler.removeCallbacksAndMessages(null);

        // Stopping the alarm here also restores any audio settings the siren changed.
        this.stopEmergencyAlarm();
        this.stopForegroundNotice();

        if (this.messageClient != null) {
            this.messageClient.destroy();
            this.messageClient = null;
        }

        // Both registrations of the one receiver are undone: the context one and the
        // LocalBroadcastManager one.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }

        // Cancelling stops the ping and validation chains, since each broadcast re-arms only its
        // own alarm when it arrives.
        if (this.pingIntent != null) {
            this.alarmManager.cancel(this.pingIntent);
        }

        if (this.validServiceIntent != null) {
            this.alarmManager.cancel(this.validServiceIntent);
        }

        if (this.serviceConnector != null) {
            this.serviceConnector.destroy();
            this.serviceConnector = null;
        }

        super.onDestroy();
    }

    /**
     * Handles cmd 29 and 32 only; other cmds are ignored. A missing address is first filled by
     * reverse geocoding, and handleLocationResult then runs from the geocoder callback instead of
     * directly.
     */
    @Override
    public void onDeviceLocationAccessResultMessage(LocationAccessResultMessage msg) {
        log.debug(">>>>>>>>>> receiver service onDeviceLocationAccessResultMessage : " + msg.toString());

        if (msg.getCmd() == 29 || msg.getCmd() == 32) {
            if (msg.getAddr() == null) {
                log.info("address is null. request geo location address sync >>>>>>>>>>> " + msg.getLatitude() + " / " + msg.getLongitude());
                // The callback writes the looked-up address into the same message object before
                // handing it on.
                GeoUtils.getGeoLocationAddressAsync(this, msg.getLatitude(), msg.getLongitude(), new GeoUtils.GeoAddressCallback() {
                    @Override
                    public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                        msg.setAddr(geoAddress.address);
                        handleLocationResult(msg);
                    }
                });
            } else {
                handleLocationResult(msg);
            }
        }
    }

    /**
     * Dispatches on the MDM notification id: 4 and 5 lock state, 7 and 8 device on or off, 1 new
     * app, 2 location relay, 3 status, 6 apps synced; other ids are ignored. Branches that name
     * the device return early when it is not stored locally.
     */
    @Override
    public void onDeviceMdmNotifyMessage(DeviceMdmNotifyMessage deviceMdmNotifyMessage) {
        if (deviceMdmNotifyMessage.getNotificationId() == 4 || deviceMdmNotifyMessage.getNotificationId() == 5) {
            this.notifyMdmLockState(deviceMdmNotifyMessage);
        } else if (deviceMdmNotifyMessage.getNotificationId() == 7 || deviceMdmNotifyMessage.getNotificationId() == 8) {
            ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, deviceMdmNotifyMessage.getDeviceId());
            if (receiverDevice == null) {
                log.error("device vo is null. " + deviceMdmNotifyMessage.getDeviceId());
                return;
            }

            String title = null;
            String text = null;

            // Only 7 and 8 reach this switch, so title and text are both set.
            switch (deviceMdmNotifyMessage.getNotificationId()) {
                case 7:
                    title = getString(StringRes.src_s_rm_mdm_notify_device_on_title);
                    text = getString(StringRes.src_s_rm_mdm_notify_device_on_text, receiverDevice.getDisplayNickname());
                    break;
                case 8:
                    title = getString(StringRes.src_s_rm_mdm_notify_device_off_title);
                    text = getString(StringRes.src_s_rm_mdm_notify_device_off_text, receiverDevice.getDisplayNickname());
                    break;
            }

            // setPriority(1) is NotificationCompat.PRIORITY_HIGH.
            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(1).setTicker(text).setContentTitle(title).setContentText(text).setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setAutoCancel(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            NotificationUtils.notify(this, MDM_NOTIFY_BASE_NOTIFICATION_ID, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE, CHANNEL_NAME_MDM_NOTIFY_BASE_MESSAGE, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).build());
        } else if (deviceMdmNotifyMessage.getNotificationId() == 1) {
            // Id 1 is treated as DeviceMdmNotifyNewInstalledAppsMessage; its data is a JSON object
            // whose label and packageName fields are read.
            DeviceMdmNotifyNewInstalledAppsMessage newInstalledAppsMessage = (DeviceMdmNotifyNewInstalledAppsMessage) deviceMdmNotifyMessage;

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(newInstalledAppsMessage.getData()).getAsJsonObject();

            String appName = jsonObject.get("label").getAsString();
            String appPackage = jsonObject.get("packageName").getAsString();

            ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, newInstalledAppsMessage.getDeviceId());
            if (receiverDevice == null) {
                log.error("device vo is null. " + newInstalledAppsMessage.getDeviceId());
                return;
            }

            String title = getString(StringRes.src_s_rm_mdm_notify_new_installed_apps_title);

            // Example: after "Maps" arrives the list reads "Maps"; a later "Notes" makes it "Maps,
            // Notes", and the notice text shows both.
            if (this.newAppNames.length() > 0) {
                this.newAppNames.append(", ");
            }
            this.newAppNames.append(appName);

            String text = this.getString(StringRes.src_s_rm_mdm_notify_new_installed_apps_text, receiverDevice.getDisplayNickname(), this.newAppNames.toString());
            // A tap sends ACTION_RECEIVER_DEVICE_MDM with loadType 1, which clears the list and
            // opens the MDM screen.
            Intent intent = new Intent(ReceiverMainService.ACTION_RECEIVER_DEVICE_MDM);
            intent.putExtra("deviceId", receiverDevice.getDeviceId());
            intent.putExtra("loadType", 1);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, MDM_NOTIFY_NEW_INSTALLED_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The delete intent fires when the notice is swiped away and clears the list through
            // ACTION_DELETE_NOTIFICATION.
            Intent noteIntent = new Intent(ReceiverMainService.ACTION_DELETE_NOTIFICATION);
            noteIntent.putExtra("type", "newInstalledApps");

            PendingIntent notePendingIntent = PendingIntent.getBroadcast(context, 0, noteIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_MDM_NOTIFY_NEW_INSTALLED_APP_MESSAGE)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(0).setTicker(text).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setDeleteIntent(notePendingIntent).setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setAutoCancel(true);

            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            NotificationUtils.notify(this, MDM_NOTIFY_NEW_INSTALLED_NOTIFICATION_ID, CHANNEL_ID_MDM_NOTIFY_NEW_INSTALLED_APP_MESSAGE, CHANNEL_NAME_MDM_NOTIFY_NEW_INSTALLED_APP_MESSAGE, NotificationManager.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_DEFAULT, builder, (new NotificationUtils.NotificationOptions.Builder()).build());
        } else if (deviceMdmNotifyMessage.getNotificationId() == 2) {
            // Location updates are only relayed to open screens; no notice is posted.
            DeviceMdmNotifyLocationMessage message = (DeviceMdmNotifyLocationMessage) deviceMdmNotifyMessage;

            Intent broadcastIntent = new Intent("com.lanravex.android.emergency.act.receiver.ACTION_NOFITY_MESSAGE");
            broadcastIntent.putExtra("msg", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else if (deviceMdmNotifyMessage.getNotificationId() == 3) {
            DeviceMdmNotifyStatusMessage statusMessage = (DeviceMdmNotifyStatusMessage) deviceMdmNotifyMessage;
            // Type 2, the same shape notifyMdmLockState produces, is only relayed; other types
            // post a permission summary.
            if (statusMessage.getType() == 2) {
                Intent broadcastIntent = new Intent("com.lanravex.android.emergency.act.receiver.ACTION_NOFITY_MESSAGE");
                broadcastIntent.putExtra("msg", statusMessage);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            } else {
                ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, deviceMdmNotifyMessage.getDeviceId());
                if (receiverDevice == null) {
                    log.error("device vo is null. " + deviceMdmNotifyMessage.getDeviceId());
                    return;
                }

                String permissionMessage = "";
                String title = getString(StringRes.src_s_rm_mdm_notify_sync_permission_title);

                permissionMessage = getString(StringRes.src_s_rm_mdm_notify_sync_permission_text, receiverDevice.getDisplayNickname());
                // A permission value of 0 means all is in order. Otherwise each of the flags 1, 4,
                // 2 and 8 that BitUtils.bitwise reports adds one line, in that order, followed by
                // a retry hint.
                if (statusMessage.getPermissions() == 0) {
                    // 정상
                    permissionMessage += getString(StringRes.src_s_rm_mdm_notify_sync_permission_normal);
                } else {
                    if (BitUtils.bitwise(statusMessage.getPermissions(), new int[]{1})) {
                        permissionMessage += getString(StringRes.src_s_rm_mdm_notify_sync_permission_device_admin_off) + "\n";
                    }

                    if (BitUtils.bitwise(statusMessage.getPermissions(), new int[]{4})) {
                        permissionMessage += getString(StringRes.src_s_rm_mdm_notify_sync_permission_accessbility_off) + "\n";
                    }

                    if (BitUtils.bitwise(statusMessage.getPermissions(), new int[]{2})) {
                        permissionMessage += getString(StringRes.src_s_rm_mdm_notify_sync_permission_usage_access_off) + "\n";
                    }

                    if (BitUtils.bitwise(statusMessage.getPermissions(), new int[]{8})) {
                        permissionMessage += getString(StringRes.src_s_rm_mdm_notify_sync_permission_ignore_battery) + "\n";
                    }

                    if (!permissionMessage.isEmpty()) {
                        permissionMessage += "\n" + getString(StringRes.src_s_rm_mdm_notify_sync_permission_retry_mdm_start);
                    }
                }

                Intent intent = new Intent(ReceiverMainService.ACTION_RECEIVER_DEVICE_MDM);
                intent.putExtra("deviceId", receiverDevice.getDeviceId());
                intent.putExtra("loadType", 0);

                // A tap opens the MDM screen with loadType 0, which leaves the new-app list as it
                // is.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, MDM_NOTIFY_BASE_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(1).setTicker(permissionMessage).setContentTitle(title).setContentText(permissionMessage).setContentIntent(pendingIntent).setStyle((new NotificationCompat.BigTextStyle()).bigText(permissionMessage)).setAutoCancel(true);

                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                NotificationUtils.notify(this, MDM_NOTIFY_BASE_NOTIFICATION_ID, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE, CHANNEL_NAME_MDM_NOTIFY_BASE_MESSAGE, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).build());
            }
        } else if (deviceMdmNotifyMessage.getNotificationId() == 6) {
            // Apps-synced notice. Its tap uses loadType 1 like the new-app notice, so opening it
            // also clears the new-app list; the PendingIntent is built through newPendingIntent.
            ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, deviceMdmNotifyMessage.getDeviceId());
            if (receiverDevice == null) {
                log.error("device vo is null. " + deviceMdmNotifyMessage.getDeviceId());
                return;
            }

            String title = this.getString(StringRes.src_s_rm_mdm_motify_sync_apps_title);
            String text = this.getString(StringRes.src_s_rm_mdm_motify_sync_apps_text, receiverDevice.getDisplayNickname());

            Intent intent = new Intent(ReceiverMainService.ACTION_RECEIVER_DEVICE_MDM);
            intent.putExtra("deviceId", receiverDevice.getDeviceId());
            intent.putExtra("loadType", 1);

            PendingIntent pendingIntent = this.newPendingIntent(this.context, MDM_NOTIFY_BASE_NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(1).setTicker(text).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setAutoCancel(true);

            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            NotificationUtils.notify(this, MDM_NOTIFY_BASE_NOTIFICATION_ID, CHANNEL_ID_MDM_NOTIFY_BASE_MESSAGE, CHANNEL_NAME_MDM_NOTIFY_BASE_MESSAGE, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).build());
        }
    }

    /**
     * Relays device status results to local listeners without posting a notice.
     */
    @Override
    public void onDeviceStatusResultMessage(DeviceStatusResultMessage deviceStatusResultMessage) {
        log.debug("device status result message >> " + deviceStatusResultMessage);

        Intent intent = new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_STATUS_RESULT_MESSAGE");
        intent.putExtra("message", deviceStatusResultMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Entry point for emergency-call messages. Each stored message is broadcast to open screens
     * and, unless suppressed, shown in one shared notice; some kinds also open the message dialog,
     * and emergency-channel kinds may start the continuous alarm. Paths reaching the end schedule
     * the debounced list refresh.
     */
    @Override
    public void onEmergencyCallMessage(ReceiverMessage.EmergencyCallMessage emergencyCallMessage) {
        int countDenyUser = EmergencyDatabaseDao.getDBDenyUser(context, emergencyCallMessage.getDeviceId());
        log.debug(" >>>>>>>>>>>>>>>>>>>>>> receivermainservice onEmergencyCallMessage count: " + countDenyUser + ", msg: " + emergencyCallMessage + ", cmd: " + emergencyCallMessage.getCmd());
        // Messages from denied devices are dropped before storage, without the refresh broadcast.
        if (countDenyUser > 0) return;
        // A -1 sequence from the insert skips all notice work, but the refresh at the end still
        // fires.
        long seq = EmergencyDatabaseDao.insertReceiverEmergencyCallMessage(this, emergencyCallMessage);
        int deleteSeq = EmergencyDatabaseDao.getReceiverEmergencyCallMessageDuplication(this, emergencyCallMessage.getDeviceId(), emergencyCallMessage.getUid());

        if (seq != -1) {
            Spanned message = null;
            String channelId = null;
            Uri defSoundUri = null;
            String ticker = null;
            String ctitle = null;
            String ctext = null;
            int priority = 0, importance = 0;
            CharSequence text = null;
            String channelName = null;
            // auto record messages are notified even while the control screen is in front
            boolean forceNotification = false;
            // opens the message dialog activity right away
            boolean showMessageActivity = false;
            String dateTimeString = DateUtils.getDateTime(2, 2, new Date(emergencyCallMessage.getTimestamp()));
            log.debug(" >>>>>>>>>>>>>>>>>>>>>> receivermainservice onEmergencyCallMessage" + " seq: " + seq + ", msg: " + emergencyCallMessage + ", deleteSeq: " + deleteSeq + ", cmd: " + emergencyCallMessage.getCmd() + ", dateTimeString " + dateTimeString + ", timestamp: " + emergencyCallMessage.getTimestamp());
            // Sound for emergency-channel notices: the raw alarm sample addressed through an
            // android.resource URI.
            defSoundUri = Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + RawResourceIds.sound_emergency_call_receiver_alarm);

            // 21002 alarm: call type M carries a user message shown in the text; other call types
            // get a text naming the device, built below.
            if (emergencyCallMessage.getCmd() == 21002) {
                channelName = this.getString(StringRes.src_s_rm_channel_name_emergency_message);

                ReceiverMessage.EmergencyCallAlarmMessage alarmMessage = (ReceiverMessage.EmergencyCallAlarmMessage) emergencyCallMessage;
                if (alarmMessage.getCallType().equals("M")) {
                    ticker = getString(StringRes.src_s_rm_emergency_alarm_tr_ticker);
                    ctitle = getString(StringRes.src_s_rm_emergency_alarm_tr_ctitle);
                    ctext = getString(StringRes.src_s_rm_emergency_alarm_tr_ctext, dateTimeString);
                    message = Html.fromHtml(getString(StringRes.src_s_rm_emergency_alarm_tr_text, dateTimeString, alarmMessage.getCallMessage()));
                    text = message;
                } else {
                    ticker = getString(StringRes.src_s_rm_emergency_alarm_ticker);
                    ctitle = getString(StringRes.src_s_rm_emergency_alarm_ctitle);
                    ctext = getString(StringRes.src_s_rm_emergency_alarm_ctext, dateTimeString);
                    message = Html.fromHtml(getString(StringRes.src_s_rm_emergency_alarm_text, dateTimeString));
                    text = message;
                }

                ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, alarmMessage.getDeviceId());
                String receiverName ="";
                String receiverNickname ="";
                // The nickname falls back to the device model when empty; for an unknown device
                // name and nickname stay empty strings.
                if (receiverDevice != null) {
                    receiverName = PreferenceUtils.getString(receiverDevice.getName(), "");
                    receiverNickname = PreferenceUtils.getString(receiverDevice.getNickname(), "");

                    log.debug("name >> " + receiverName + " nickname >> " + receiverNickname);
                    if (TextUtils.isEmpty(receiverNickname)) {
                        receiverNickname = PreferenceUtils.getString(receiverDevice.getModel(), "");
                    }
                }

                log.debug("EMERGENCY_CALL_ALARM_MESSAGE vo >> " + receiverDevice);
                if (!alarmMessage.getCallType().equals("M")) {
                    String textString = this.getString(StringRes.src_s_rm_new_emergency_alarm_text, receiverName, receiverNickname, dateTimeString);
                    // text is the flat form, with each <br> turned into a space, used as big text
                    // on the emergency channel; message keeps the rendered HTML passed to the
                    // dialog activity.
                    text = textString.replaceAll("<br>", " ");
                    message = Html.fromHtml(textString);
                }

                channelId = CHANNEL_ID_EMERGENCY_MASSAGE;
                importance = NotificationManager.IMPORTANCE_MAX;
                priority = NotificationCompat.PRIORITY_MAX;
                showMessageActivity = true;
            } else if (emergencyCallMessage.getCmd() == 21003) {
                ReceiverMessage.EmergencyCallBeginMessage beginMessage = (ReceiverMessage.EmergencyCallBeginMessage) emergencyCallMessage;
                // A null or A proc user type selects the first text set and anything else the
                // receiver-side set; the proc user id is passed through StringMasker.left with 2.
                if (beginMessage.getProcUserType() == null || beginMessage.getProcUserType().equals("A")) {
                    ticker = getString(StringRes.src_s_rm_emergency_begin_ticker);
                    ctitle = getString(StringRes.src_s_rm_emergency_begin_ctitle);
                    ctext = getString(StringRes.src_s_rm_emergency_begin_ctext, dateTimeString);
                    message = Html.fromHtml(getString(StringRes.src_s_rm_emergency_begin_text, StringMasker.left(beginMessage.getProcUserId(), 2), dateTimeString));
                    text = message;
                } else {
                    ticker = getString(StringRes.src_s_rm_receiver_emergency_begin_ticker);
                    ctitle = getString(StringRes.src_s_rm_receiver_emergency_begin_ctitle);
                    ctext = getString(StringRes.src_s_rm_receiver_emergency_begin_ctext, dateTimeString);
                    message = Html.fromHtml(getString(StringRes.src_s_rm_receiver_emergency_begin_text, StringMasker.left(beginMessage.getProcUserId(), 2), dateTimeString));
                    text = message;
                }
            } else if (emergencyCallMessage.getCmd() == 21004) {
                ReceiverMessage.EmergencyCallEndMessage endMessage = (ReceiverMessage.EmergencyCallEndMessage) emergencyCallMessage;
                if (endMessage.getProcUserType() == null || endMessage.getProcUserType().equals("A")) {
                    ticker = getString(StringRes.src_s_rm_emergency_end_ticker);
                    ctitle = getString(StringRes.src_s_rm_emergency_end_ctitle);
                    ctext = getString(StringRes.src_s_rm_emergency_end_ctext, dateTimeString);
                    message = Html.fromHtml(getString(StringRes.src_s_rm_emergency_end_text, StringMasker.left(endMessage.getProcUserId(), 2), dateTimeString));
                    text = message;
                } else {
                    ticker = getString(StringRes.src_s_rm_receiver_emergency_end_ticker);
                    ctitle = getString(StringRes.src_s_rm_receiver_emergency_end_ctitle);
                    ctext = getString(StringRes.src_s_rm_receiver_emergency_end_ctext, dateTimeString);
                    message = Html.fromHtml(getString(StringRes.src_s_rm_receiver_emergency_end_text, StringMasker.left(endMessage.getProcUserId(), 2), dateTimeString));
                    text = message;
                }
            } else if (emergencyCallMessage.getCmd() == 21006) {
                // Streaming notice names the device and opens the message dialog but stays on the
                // general message channel.
                ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, emergencyCallMessage.getDeviceId());

                String receiverName ="";
                String receiverNickname ="";
                if (receiverDevice != null) {
                    receiverName = PreferenceUtils.getString(receiverDevice.getName(), "");
                    receiverNickname = PreferenceUtils.getString(receiverDevice.getNickname(), "");
                    log.debug("name >> " + receiverName + " nickname >> " + receiverNickname);
                    if (TextUtils.isEmpty(receiverNickname)) {
                        receiverNickname = PreferenceUtils.getString(receiverDevice.getModel(), "");
                    }
                }

                log.debug("EMERGENCY_CALL_STREAMING_MESSAGE vo >> " + receiverDevice);

                ticker = getString(StringRes.src_s_rm_emergency_streaming_ticker);
                ctitle = getString(StringRes.src_s_rm_emergency_streaming_ctitle);
                ctext = getString(StringRes.src_s_rm_emergency_streaming_ctext, dateTimeString);
                message = Html.fromHtml(getString(StringRes.src_s_rm_emergency_streaming_text, receiverName, receiverNickname, dateTimeString));
                text = message;
                showMessageActivity = true;
            } else if (emergencyCallMessage.getCmd() == 21005) {
                // Location types: C goes to the location channel at default importance with the
                // address as its text; E goes to the emergency channel; any other type falls back
                // to the general channel below. Every type except C gets the device-named text and
                // opens the dialog.
                ReceiverMessage.EmergencyCallLocationMessage locationMessage = (ReceiverMessage.EmergencyCallLocationMessage) emergencyCallMessage;
                String address = MapHelper.getLocaleSimpleAddress(locationMessage.getAddr());
                ctext = address;
                message = Html.fromHtml(getString(StringRes.src_s_rm_emergency_location_text, locationMessage.getProvider() == 1 ? "GPS" : "NETWORK", address, dateTimeString));

                if (locationMessage.getType().equals("C")) {
                    channelName = this.getString(StringRes.src_s_rm_channel_name_message_location);
                    channelId = CHANNEL_ID_MASSAGE_LOCATION;
                    // priority stays 0 for type C, since only E sets it in this branch.
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                } else {
                    if (locationMessage.getType().equals("E")) {
                        channelName = this.getString(StringRes.src_s_rm_channel_name_emergency_message);
                        channelId = CHANNEL_ID_EMERGENCY_MASSAGE;
                        importance = NotificationManager.IMPORTANCE_MAX;
                        priority = NotificationCompat.PRIORITY_MAX;
                    }

                    String textString = null;
                    ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(this.context, locationMessage.getDeviceId());

                    String receiverName = null;
                    String receiverNickname = null;
                    if (receiverDevice != null) {
                        receiverName = receiverDevice.getName();
                        receiverNickname = receiverDevice.getNickname();
                        if (TextUtils.isEmpty(receiverNickname)) {
                            receiverNickname = PreferenceUtils.getString(receiverDevice.getModel(), "");
                        }
                    }

                    // Unlike the other branches, name and nickname stay null for an unknown
                    // device, and the raw address is used rather than the simplified one.
                    textString = this.getString(StringRes.src_s_rm_new_emergency_alarm_location_text, receiverName, receiverNickname, locationMessage.getAddr(), dateTimeString);
                    message = Html.fromHtml(textString);
                    text = textString.replaceAll("<br>", " ");
                    showMessageActivity = true;
                }

                ticker = getString(StringRes.src_s_rm_emergency_location_ticker);
                ctitle = getString(StringRes.src_s_rm_emergency_location_ctitle);
            } else if (emergencyCallMessage.getCmd() == 21011) {
                // 21011 auto record: duration and file size are formatted into the text;
                // forceNotification skips the control-screen check, and the notice gets no tap
                // target below.
                ReceiverMessage.EmergencyCallAutoRecordMessage autoRecordMessage = (ReceiverMessage.EmergencyCallAutoRecordMessage) emergencyCallMessage;
                ticker = getString(StringRes.src_s_rm_receive_auto_record_notification_ticker);
                ctitle = getString(StringRes.src_s_rm_receive_auto_record_notification_title);
                ctext = getString(StringRes.src_s_rm_emergency_streaming_ctext, dateTimeString);
                message = Html.fromHtml(getString(StringRes.src_s_rm_receive_auto_record_notification_text, DateUtils.getDurationFormat(autoRecordMessage.getDuration()), DistanceFormatter.formatFileSize(this, autoRecordMessage.getFileSize())));

                forceNotification = true;
            }

            // Recorded for every stored message, including cmds not matched above; the notice
            // cancel action compares against it.
            lastEmergencyCmd = emergencyCallMessage.getCmd();

            // Fallback for 21003, 21004, 21006, 21011, unmatched cmds and location types other
            // than C and E: the general message channel at high priority and importance.
            if (channelId == null) {
                channelName = this.getString(StringRes.src_s_rm_channel_name_message);
                channelId = CHANNEL_ID_MASSAGE;
                priority = NotificationCompat.PRIORITY_HIGH;
                importance = NotificationManager.IMPORTANCE_HIGH;
            }

            // Wakes the screen for each stored message, before any suppression or don't-show
            // check.
            WakeLockUtils.createWakeUp(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "notification_receiver_emergency_call_message", 5000);

            // The UI broadcast goes out before suppression is decided, so open screens see every
            // stored message.
            Intent i = new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE");
            i.putExtra("message", emergencyCallMessage);
            i.putExtra("seq", seq);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            // Suppression needs all four: not forced, screen on, the uid equal to the
            // application's last emergency call uid, and ReceiverControlEmergencyCallActivity on
            // top; then neither notice nor dialog appears.
            if (!forceNotification && this.powerManager.isScreenOn() && this.application.getLastEmergencyCallUid() != null && emergencyCallMessage.getUid().equals(this.application.getLastEmergencyCallUid()) && application.getLifecycleCallbacks().isTopActivity(ReceiverControlEmergencyCallActivity.class)) {
                // the control screen for this call is already in front
            } else {

                Intent emergencyCallMessageIntent = new Intent(this, ReceiverEmergencyCallMessageDialogActivity.class);

                // An end message whose proc user type is R opens FriendAlarmLogActivity for that
                // device instead of the dialog.
                if (emergencyCallMessage.getCmd() == 21004) {
                    ReceiverMessage.EmergencyCallEndMessage endMessage = (ReceiverMessage.EmergencyCallEndMessage) emergencyCallMessage;

                    if (endMessage.getProcUserType() != null) {
                        if (endMessage.getProcUserType().equals("R")) {
                            emergencyCallMessageIntent = new Intent(this, FriendAlarmLogActivity.class);
                            emergencyCallMessageIntent.putExtra("friendDeviceID", endMessage.getDeviceId());
                            emergencyCallMessageIntent.putExtra("redirectMainFragmentType", ReceiverMainFragment.FragmentType.EmergencyCallMessage);
                        }
                    }
                }

                emergencyCallMessageIntent.putExtra("message", emergencyCallMessage);
                emergencyCallMessageIntent.putExtra("text", message);
                emergencyCallMessageIntent.putExtra("notificationId", EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID);
                emergencyCallMessageIntent.putExtra("deviceId", emergencyCallMessage.getDeviceId());
                emergencyCallMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // One request code for every kind, with FLAG_UPDATE_CURRENT, so each new message
                // overwrites the extras of the single PendingIntent.
                PendingIntent contentEmergencyCallMessageIntent = PendingIntent.getActivity(context, ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID, emergencyCallMessageIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // A don't-show entry for this uid returns here, which also skips the alarm, the
                // dialog and the refresh broadcast at the end.
                if (this.dontShowTimes.containsKey(emergencyCallMessage.getUid())) {
                    return;
                }

                // The don't-show action goes to PublicBroadcastToaster with
                // ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION and carries the uid and this
                // notice's id.
                Intent dontShowIntent = new Intent(this, PublicBroadcastToaster.class);
                dontShowIntent.putExtra("uid", emergencyCallMessage.getUid());
                dontShowIntent.putExtra("notificationId", ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID);
                dontShowIntent.setAction(ACTION_DONTSHOW_EMERGENCY_CALL_NOTIFICATION);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID, dontShowIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, channelId)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(priority).setTicker(ticker).setContentTitle(ctitle).setContentText(ctext).setStyle((new NotificationCompat.BigTextStyle()).bigText(message)).setAutoCancel(true).addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(StringRes.src_s_rm_this_time_dont_show_alarm), pendingIntent);

                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

                // Auto record notices (21011) are posted without a content intent.
                if (emergencyCallMessage.getCmd() != 21011) {
                    builder.setContentIntent(contentEmergencyCallMessageIntent);
                }

                NotificationUtils.NotificationOptions.Builder notificationBuilder = new NotificationUtils.NotificationOptions.Builder();
                notificationBuilder.setDescription(null);
                notificationBuilder.setEnableVibration(true);
                notificationBuilder.setShowBadge(false);
                notificationBuilder.setEnableLights(true);
                notificationBuilder.setLightsColor(Color.RED);

                // Emergency channel only: the alarm sample as sound with notification audio
                // attributes, and the flat text as big text.
                if (channelId == CHANNEL_ID_EMERGENCY_MASSAGE) {
                    notificationBuilder.setSound(defSoundUri);
                    if (text != null) {
                        builder.setStyle((new NotificationCompat.BigTextStyle()).bigText(text));
                    }
                    notificationBuilder.setAudioAttributes((new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    // Continuous alarm, off unless the emergencyCallForceNotificationEnable
                    // preference is true. If it is running, alarmStartTime resets to now, giving
                    // it another 660,000 ms; otherwise the first siren tick is posted after 3,000
                    // ms.
                    if (PrefUtils.get(PrefUtils.def(this)).getBoolean("emergencyCallForceNotificationEnable", false)) {
                        if (this.alarmStartTime > 0L) {
                            this.alarmStartTime = SystemClock.elapsedRealtime();
                        } else {
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 3000);
                        }
                    }
                }

                if (channelId == CHANNEL_ID_EMERGENCY_MASSAGE || channelId == CHANNEL_ID_MASSAGE) {
                    notificationBuilder.setEnableVibration(true);
                }

                // Every emergency-call kind posts under one id, so each replaces the last; the
                // channel chosen above decides sound and importance.
                NotificationUtils.notify(context, ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID, channelId, channelName, importance, priority, builder, notificationBuilder.build());

                // The dialog opens on its own only for kinds that set showMessageActivity and only
                // while FriendAlarmMainActivity is not in emergency control mode.
                if (!FriendAlarmMainActivity.isEmergencyControllMode && showMessageActivity) {
                    this.startActivity(emergencyCallMessageIntent);
                }
            }
        }

        // Debounce: each call cancels the pending refresh and posts a new one 1,000 ms ahead, so a
        // burst of messages within a second yields a single ACTION_NEW_RECEIVER_MESSAGES.
        this.handler.removeMessages(3);
        this.handler.sendEmptyMessageDelayed(3, 1000);
    }

    /**
     * Handles the removal of a device link; unknown devices are ignored. It shows a dialog and
     * posts a notice on the broadcast channel. The local device row is deleted only when OK is
     * pressed, after a reload broadcast.
     */
    @Override
    public void onReleaseMessage(ReceiverMessage.ReleaseMessage releaseMessage) {
        if (EmergencyDatabaseDao.getReceiverDeviceCount(this.context, releaseMessage.getDeviceId()) == 0) {
            return;
        }

        // Flags the next device-list load to sync with the server.
        PrefUtils.put(this, "forceReceiverDeviceListSync", true);

        String title = this.getString(StringRes.src_s_rm_deleted_auth);
        Spanned message = Html.fromHtml(getString(StringRes.src_s_rm_deleted_auth_desc, releaseMessage.getName()));

        AlertDialog releaseDialog = (new AlertDialog.Builder(new ContextThemeWrapper(this.context, StyleIds.AppTheme))).setIcon(MipmapResourceIds.ic_launcher_receiver).setTitle(title).setMessage(message).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent("com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD_WITH_LIST_SYNC");
                i.putExtra("msg", releaseMessage);
                LocalBroadcastManager.getInstance(ReceiverMainService.getContextRef(ReceiverMainService.this)).sendBroadcast(i);

                EmergencyDatabaseDao.deleteReceiverDevice(ReceiverMainService.getContextRef(ReceiverMainService.this), releaseMessage.getDeviceId());
            }
        }).create();

        // FLAG_TURN_SCREEN_ON lets the dialog light the display when it appears.
        Window window = releaseDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        DialogUtils.showSystemError(this.context, releaseDialog);

        String channelName = this.context.getString(StringRes.src_s_rm_channel_brodcast);
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, CHANNEL_ID_BRODCAST)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_HIGH).setTicker(title).setStyle((new NotificationCompat.BigTextStyle()).bigText(message)).setContentTitle(title).setContentText(message).setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        // Uses BROADCAST_NOTIFICATION_ID, so it replaces any operator broadcast notice still
        // shown.
        NotificationUtils.notify(this.context, BROADCAST_NOTIFICATION_ID, CHANNEL_ID_BRODCAST, channelName, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).setEnableVibration(true).build());
    }

    /**
     * Stores a safe-return message unless the device is denied, pushes its data to open screens
     * and posts a notice whose tap opens the map view. A failed insert only logs.
     */
    @Override
    public void onSafeReturnMessage(ReceiverMessage.SafeReturnMessage safeReturnMessage) {
        int countDenyUser = EmergencyDatabaseDao.getDBDenyUser(context, safeReturnMessage.getDeviceId());
        if (countDenyUser > 0) return;
        long seq = EmergencyDatabaseDao.insertReceiverSafeReturnMessage(this, safeReturnMessage);
        if (seq != -1) {
            ReceiverMainFragment.SafeReturnData data = new ReceiverMainFragment.SafeReturnData(safeReturnMessage.getDeviceId());
            data.setSeq(seq);
            data.setIdentity(safeReturnMessage.getIdentity());
            data.setSessionId(safeReturnMessage.getSessionId());
            data.setProvider(safeReturnMessage.getProvider());
            data.setType(safeReturnMessage.getType());
            data.setStartLocation(safeReturnMessage.getStartLocation());
            data.setCurrentLocation(safeReturnMessage.getCurrentLocation());
            data.setDestLocation(safeReturnMessage.getDestLocation());
            data.setStartTimestamp(safeReturnMessage.getStartTimestamp());
            data.setDuration(safeReturnMessage.getDuration());

            Intent i = new Intent("com.lanravex.android.emergency.ACTION_ADD_SAFE_RETURN_MESSAGE_DATA");
            i.putExtra("data", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            String typeName = EmergencyUtils.getSafeReturnType(this, safeReturnMessage.getType());
            String startAddress = safeReturnMessage.getStartLocation() == null ? "" : MapHelper.getLocaleSimpleAddress(safeReturnMessage.getStartLocation().getAddress());
            String destAddress = safeReturnMessage.getDestLocation() == null ? "" : MapHelper.getLocaleSimpleAddress(safeReturnMessage.getDestLocation().getAddress());
            String currentAddress = safeReturnMessage.getCurrentLocation() == null ? "" : MapHelper.getLocaleSimpleAddress(safeReturnMessage.getCurrentLocation().getAddress());

            // The time shown is start timestamp plus duration, e.g. 1,000,000 + 600,000 =
            // 1,600,000 ms since the epoch; the address block appears only for type 1.
            Spanned message =
                    Html.fromHtml(getString(StringRes.src_s_rm_safereturn_message_text, typeName, safeReturnMessage.getType() == 1 ? getString(StringRes.src_s_rm_safereturn_message_location_address, startAddress, destAddress, currentAddress) : "", DateUtils.getDateTime(2, 2, new Date(safeReturnMessage.getStartTimestamp() + safeReturnMessage.getDuration()))));

            WakeLockUtils.createWakeUp(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "notification_receiver_safe_return_message", 5000);

            Intent safeReturnMessageIntent;

            // A null config target opens FriendAlarmReceiverMainActivity, and any set target opens
            // ReceiverMainActivity.
            if (application.getConfig().getTarget() == null) {
                safeReturnMessageIntent = new Intent(this, FriendAlarmReceiverMainActivity.class);
            } else {
                safeReturnMessageIntent = new Intent(this, ReceiverMainActivity.class);
            }

            safeReturnMessageIntent.putExtra("friendDeviceID", data.getDeviceId());
            safeReturnMessageIntent.putExtra("isSafeReturn", true);
            safeReturnMessageIntent.putExtra("isShowMap", true);
            safeReturnMessageIntent.putExtra("title", getString(StringRes.src_s_rm_safereturn_message_title));
            safeReturnMessageIntent.putExtra("message", data);
            safeReturnMessageIntent.putExtra("notificationId", SAFE_RETURN_MESSAGE_NOTIFICATION_ID);
            safeReturnMessageIntent.putExtra("text", message);
            safeReturnMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, SAFE_RETURN_MESSAGE_NOTIFICATION_ID, safeReturnMessageIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Context context = this.context;
            // Sets the gimcheonShowMapEnable preference to true for every stored message.
            PrefUtils.put(context, "gimcheonShowMapEnable", true);

            String channelName;
            String description;
            String channelId;

            // Types 1, 3 and 4 use the share-location channel; every other type uses the running
            // channel.
            if (safeReturnMessage.getType() == 1 || safeReturnMessage.getType() == 3 || safeReturnMessage.getType() == 4) {
                channelName = getString(StringRes.src_s_rm_channel_name_share_location);
                description = getString(StringRes.src_s_rm_share_location_channel_description);
                channelId = CHANNEL_ID_SHARELOCATION;
            } else {
                channelName = getString(StringRes.src_s_rm_channel_name_share_location_running);
                description = getString(StringRes.src_s_rm_share_location_running_channel_description);
                channelId = CHANNEL_ID_SHARELOCATION_RUNNING;
            }

            // Running-channel notices are skipped while their session id is in dontShowTimes; the
            // other channel always posts.
            if (channelId == CHANNEL_ID_SHARELOCATION_RUNNING && this.dontShowTimes.containsKey(safeReturnMessage.getSessionId())) {
                return;
            }

            Intent dontShowIntent = new Intent(this, PublicBroadcastToaster.class);
            dontShowIntent.setAction(ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION);
            dontShowIntent.putExtra("uid", safeReturnMessage.getSessionId());
            dontShowIntent.putExtra("notificationId", ReceiverMainService.SAFE_RETURN_MESSAGE_NOTIFICATION_ID);

            // FLAG_CANCEL_CURRENT discards the previous don't-show PendingIntent and creates a new
            // one instead of updating it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ReceiverMainService.SAFE_RETURN_MESSAGE_NOTIFICATION_ID, dontShowIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, channelId)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_HIGH).setTicker(getString(StringRes.src_s_rm_safereturn_message_ticker)).setContentTitle(getString(StringRes.src_s_rm_safereturn_message_ctitle)).setContentText(getString(StringRes.src_s_rm_safereturn_message_ctext, typeName, currentAddress == null ? "" : " " + getString(StringRes.src_s_rm_safereturn_message_ctext_2, currentAddress))).setStyle((new NotificationCompat.BigTextStyle()).bigText(message)).setContentIntent(contentIntent).setAutoCancel(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

            if (channelId == CHANNEL_ID_SHARELOCATION_RUNNING) {
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(StringRes.src_s_rm_this_time_dont_show_alarm), pendingIntent);
            }

            NotificationUtils.notify(this.context, SAFE_RETURN_MESSAGE_NOTIFICATION_ID, channelId, channelName, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).setDescription(description).setEnableVibration(true).build());
        } else {
            log.debug(">>>>>>>>>>>>>>>> receicer main service !!!!!!!!!! GIMCHEON_SHOW_MAP_ENABLE not working ");
        }
    }

    @Override
    public void onServiceValidMessage(ServiceValidMessage serviceValidMessage) {
        this.startValidService();
    }

    /**
     * Same flow as onSafeReturnMessage for share-location messages, with these differences: no
     * destination address, isSafeReturn false, SHARE_LOCATION_MESSAGE_NOTIFICATION_ID for the
     * notice and intents, FLAG_CANCEL_CURRENT on the content PendingIntent too, and nothing logged
     * when the insert fails.
     */
    @Override
    public void onShareLocationMessage(ReceiverMessage.ShareLocationMessage shareLocationMessage) {
        int countDenyUser = EmergencyDatabaseDao.getDBDenyUser(context, shareLocationMessage.getDeviceId());
        if (countDenyUser > 0) return;
        long seq = EmergencyDatabaseDao.insertReceiverShareLocationMessage(this, shareLocationMessage);
        if (seq != -1) {
            log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> onShareLocationMessage  " + shareLocationMessage);

            ReceiverMainFragment.ShareLocationData data = new ReceiverMainFragment.ShareLocationData(shareLocationMessage.getDeviceId());
            data.setSeq(seq);
            data.setIdentity(shareLocationMessage.getIdentity());
            data.setSessionId(shareLocationMessage.getSessionId());
            data.setProvider(shareLocationMessage.getProvider());
            data.setType(shareLocationMessage.getType());
            data.setStartLocation(shareLocationMessage.getStartLocation());
            data.setCurrentLocation(shareLocationMessage.getCurrentLocation());
            data.setStartTimestamp(shareLocationMessage.getStartTimestamp());
            data.setDuration(shareLocationMessage.getDuration());

            Intent shareLocationIntent = new Intent();
            shareLocationIntent.setAction("com.lanravex.android.emergency.ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA");
            shareLocationIntent.putExtra("data", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(shareLocationIntent);

            String typeName = EmergencyUtils.getSafeReturnType(this, shareLocationMessage.getType());
            String startAddress = shareLocationMessage.getStartLocation() == null ? "" : MapHelper.getLocaleSimpleAddress(shareLocationMessage.getStartLocation().getAddress());
            String currentAddress = shareLocationMessage.getCurrentLocation() == null ? "" : MapHelper.getLocaleSimpleAddress(shareLocationMessage.getCurrentLocation().getAddress());

            // The address block, start and current only, appears for type 1; the time shown is
            // start timestamp plus duration.
            Spanned message =
                    Html.fromHtml(getString(StringRes.src_s_rm_sharelocation_message_text, typeName, shareLocationMessage.getType() == 1 ? getString(StringRes.src_s_rm_sharelocation_message_location_address, startAddress, currentAddress) : "", DateUtils.getDateTime(2, 2, new Date(shareLocationMessage.getStartTimestamp() + shareLocationMessage.getDuration()))));

            WakeLockUtils.createWakeUp(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "notification_receiver_share_location_message", 5000);

            Intent safeReturnMessageIntent;

            if (application.getConfig().getTarget() == null) {
                safeReturnMessageIntent = new Intent(this, FriendAlarmReceiverMainActivity.class);
            } else {
                safeReturnMessageIntent = new Intent(this, ReceiverMainActivity.class);
            }

            safeReturnMessageIntent.putExtra("friendDeviceID", data.getDeviceId());
            safeReturnMessageIntent.putExtra("isSafeReturn", false);
            safeReturnMessageIntent.putExtra("isShowMap", true);
            safeReturnMessageIntent.putExtra("title", getString(StringRes.src_s_rm_sharelocation_message_title));
            safeReturnMessageIntent.putExtra("message", data);
            safeReturnMessageIntent.putExtra("notificationId", SHARE_LOCATION_MESSAGE_NOTIFICATION_ID);
            safeReturnMessageIntent.putExtra("text", message);
            safeReturnMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_CANCEL_CURRENT drops the earlier content PendingIntent, so a tap always carries
            // this message's data.
            PendingIntent contentIntent = PendingIntent.getActivity(context, ReceiverMainService.SHARE_LOCATION_MESSAGE_NOTIFICATION_ID, safeReturnMessageIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            log.debug(">>>>>>>>>>>>>>>> receicer main service !!!!!!!!!! GIMCHEON_SHOW_MAP_ENABLE true share location ");
            Context context = this.context;
            PrefUtils.put(context, "gimcheonShowMapEnable", true);

            String channelName;
            String description;
            String channelId;

            if (shareLocationMessage.getType() == 1 || shareLocationMessage.getType() == 3 || shareLocationMessage.getType() == 4) {
                channelName = getString(StringRes.src_s_rm_channel_name_share_location);
                description = getString(StringRes.src_s_rm_share_location_channel_description);
                channelId = CHANNEL_ID_SHARELOCATION;
            } else {
                channelName = getString(StringRes.src_s_rm_channel_name_share_location_running);
                description = getString(StringRes.src_s_rm_share_location_running_channel_description);
                channelId = CHANNEL_ID_SHARELOCATION_RUNNING;
            }

            if (channelId == CHANNEL_ID_SHARELOCATION_RUNNING && this.dontShowTimes.containsKey(shareLocationMessage.getSessionId())) {
                return;
            }

            Intent dontShowIntent = new Intent(this, PublicBroadcastToaster.class);
            dontShowIntent.setAction(ACTION_DONTSHOW_SHARE_LOCATION_NOTIFICATION);
            dontShowIntent.putExtra("uid", shareLocationMessage.getSessionId());
            dontShowIntent.putExtra("notificationId", ReceiverMainService.SHARE_LOCATION_MESSAGE_NOTIFICATION_ID);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ReceiverMainService.SHARE_LOCATION_MESSAGE_NOTIFICATION_ID, dontShowIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, channelId)).setSmallIcon(DrawableRes.icon_top_flat).setPriority(NotificationCompat.PRIORITY_HIGH).setTicker(getString(StringRes.src_s_rm_sharelocation_message_ticker)).setContentTitle(getString(StringRes.src_s_rm_sharelocation_message_ctitle)).setContentText(getString(StringRes.src_s_rm_sharelocation_message_ctext, typeName, currentAddress == null ? "" : " " + getString(StringRes.src_s_rm_sharelocation_message_ctext_2, currentAddress))).setStyle((new NotificationCompat.BigTextStyle()).bigText(message)).setContentIntent(contentIntent).setAutoCancel(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

            if (channelId == CHANNEL_ID_SHARELOCATION_RUNNING) {
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(StringRes.src_s_rm_this_time_dont_show_alarm), pendingIntent);
            }

            NotificationUtils.notify(this.context, SHARE_LOCATION_MESSAGE_NOTIFICATION_ID, channelId, channelName, NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, (new NotificationUtils.NotificationOptions.Builder()).setDescription(description).setEnableVibration(true).build());
        }
    }

    /**
     * Empty; all start handling happens in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * Called for every start request; onFirstStart ignores all but the first. START_STICKY asks
     * the system to recreate the service after it is killed, possibly with a null intent, which
     * onFirstStart does not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("intent >> " + intent);
        this.onFirstStart(intent);
        return START_STICKY;
    }

    /**
     * When the app's task is removed, restarts the service as a foreground service if
     * AppUtils.isServiceRunning reports it is not running; onFirstStart then calls
     * startForeground.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent();
        boolean serviceNotRunning = !AppUtils.isServiceRunning(this.context, ReceiverMainService.class);

        log.debug(">>>>>>>>>>>>>>>>>>>>>>> receiver onTaskRemoved " + serviceNotRunning);
        if (serviceNotRunning) {
            restartServiceIntent.setClass(this.context, ReceiverMainService.class);
            ContextCompat.startForegroundService(this.context, restartServiceIntent);
        }
    }

    /**
     * Deletes expired stored messages; holds the service weakly and does nothing once it has been
     * collected.
     */
    private static class ExpiredMessageCleanupTask extends AsyncTask {
        WeakReference serviceRef;

        private ExpiredMessageCleanupTask(ReceiverMainService service) {
            serviceRef = new WeakReference(service);
        }

        protected Void doCleanup(Void... voids) {
            ReceiverMainService service = (ReceiverMainService) this.serviceRef.get();
            if (service == null) {
                return null;
            }

            EmergencyDatabaseDao.deleteExpiredDateMessageStore(ReceiverMainService.getContextRef(service));
            return null;
        }

        /**
         * Raw AsyncTask entry point; casts the parameters and forwards to doCleanup.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return this.doCleanup((Void[]) params);
        }
    }


}
