/*
 * Shows an incoming emergency alert as an overlay dialog that can appear over the lock screen and
 * wake the screen. The dialog is filled from the intent's "message", "text", "deviceId" and
 * "notificationId" extras and from a receiver_device database row. A feature flag and the
 * message's command code decide whether the connect button starts live control, opens a streaming
 * screen, or opens a log or map screen. The shared flags connected, finished and cancelled steer
 * later side effects. Dismissing re-posts the alert as a floating widget unless the user connected
 * or finished, and destroy sends alarm-cancel and widget-destroy broadcasts only when finished.
 * New intents either close everything or refresh the dialog in place.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmLogActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import app.config.DrawableRes;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.model.FriendInfo;

import app.widget.LoadingDialog;

import app.util.BitUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.EventSender;

import app.model.ReceiverDevice;

// Receiver message dialog
public class ReceiverEmergencyCallMessageDialogActivity extends BaseActivity {
    /**
     * Activity reference used as the Context inside anonymous listeners, where `this` would be the
     * listener; assigned in create().
     */
    private ReceiverEmergencyCallMessageDialogActivity self;
    /**
     * Single overlay dialog built in updateUi and reused when onNewIntent refreshes the content.
     */
    private EmergencyCallDialog dialog;
    private LoadingDialog dialogHelper;

    // set by intent extra
    private int notificationId = -99999; // 종료시 해당 noti Cancel

    /**
     * Deserialized from the "message" extra; its runtime subclass decides which casts and target
     * screens the listeners use.
     */
    private DeviceMessage deviceMessage; // message
    /**
     * Copied from deviceMessage in updateDialogContent and forwarded in the notification-cancel
     * broadcast.
     */
    private int cmd; // 메시지 종류
    /**
     * Newline-separated text whose lines are mapped by index onto the dialog's user, message,
     * address and time fields.
     */
    private CharSequence text; // 메시지 텍스트
    private String deviceId;

    /**
     * Both listeners are built once in create() and swapped onto the connect button by
     * applyConnectListener.
     */
    private View.OnClickListener connectListener;
    private View.OnClickListener cancelListener;
    /**
     * Set only by connectListener; makes sendFloatingWidgetBroadcast return early on dismiss.
     */
    private boolean connected = false;
    /**
     * Set on every path that resolves the alert (close link, connect, streaming, watch-close
     * intent); gates the floating widget on dismiss and the cancel broadcasts in destroy.
     */
    private boolean finished = false;
    /**
     * Set by cancelListener and reset on each updateDialogContent; stops
     * onTopResumedActivityChanged from reshowing the dialog.
     */
    private boolean cancelled = false;
    private NotificationManager notificationManager;

    @Override
    protected void register() {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void updateUi() {
        dialogHelper = new LoadingDialog(this);
        dialog = new EmergencyCallDialog(this, LayoutRes.activity_receiver_emergency_callmessage_dialog);
        // Lets the dialog show over the keyguard, turn the screen on and keep it on, independently
        // of the activity window.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        dialog.getWindow().setType(DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY));

        // If the overlay window cannot be added, BadTokenException is logged and the activity
        // finishes instead of crashing.
        try {
            dialog.setCancelable(true);
            dialog.createAndShow();
        } catch ( WindowManager.BadTokenException e ) {
            log.error(">>>>>>>>>>>>>>>>>>> ReceiverEmergencyCallMessageDialogActivity BadTokenException >> " + e.getMessage());
            finish();
        }
        // Close link: logs the event, cancels the notification, stores a cancel record typed "C"
        // with command 21013 that copies device id, uid and both timestamps from the received
        // message, then sets finished so the following dismiss raises no floating widget and
        // destroy sends the alarm-cancel broadcasts.
        dialog.setCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventSender.sendData(self, EventSender.EventType.EmergencyCallCancel, "긴급알림 취소");

                sendCancelBroadcast();

                // 5. save
                ReceiverMessage.EmergencyCallMessage deviceMessage = (ReceiverMessage.EmergencyCallMessage) ReceiverEmergencyCallMessageDialogActivity.this.deviceMessage;
                ReceiverMessage.EmergencyCallCanCelMessage emergencyCallCanCelMessage = new ReceiverMessage.EmergencyCallCanCelMessage(21013);
                emergencyCallCanCelMessage.setDeviceId(deviceMessage.getDeviceId());
                emergencyCallCanCelMessage.setUid(deviceMessage.getUid());
                emergencyCallCanCelMessage.setTimestamp(deviceMessage.getTimestamp());
                emergencyCallCanCelMessage.setMessageTimestamp(deviceMessage.getMessageTimestamp());
                // Cancel time is the wall-clock milliseconds at the moment of the click.
                long time = System.currentTimeMillis();
                emergencyCallCanCelMessage.setCancelTime(time);
                emergencyCallCanCelMessage.setCancelType("C");
                emergencyCallCanCelMessage.setCmd(21013);
                EmergencyDatabaseDao.insertReceiverEmergencyCallMessage(self, emergencyCallCanCelMessage);

                finished = true;

                dialog.dismiss();
                finish();
            }
        });
        // Every dismissal passes through here, but sendFloatingWidgetBroadcast returns early once
        // connected or finished is set. Example: the cancel listener dismisses with both still
        // false, so the alert is re-posted as a floating widget, while the close link sets
        // finished first and posts nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // check select action
                log.debug(">>>>>>>>>>>>>>>>>>>>>> onDismiss ");
                sendFloatingWidgetBroadcast(notificationId, deviceMessage, cmd, text, deviceId);
            }
        });
        // message
        updateDialogContent();
    }

    /**
     * When another window takes the top-resumed position, the dialog is shown again unless it is
     * already visible or the user chose the cancel action, so an unresolved alert keeps returning.
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        if (!isTopResumedActivity) {
            if (!dialog.isShowing() && !cancelled) {
                dialog.show();
            }
        }
    }

    /**
     * "isWatchFromClose" closes the dialog and activity as finished; "isWatchFromOpen" leaves
     * everything untouched; any other intent replaces the current one and re-reads all extras into
     * the dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        boolean isWatchFromClose = intent.getBooleanExtra("isWatchFromClose", false);
        if(isWatchFromClose) {
            finished = true;
            dialog.dismiss();
            finish();
        } else {
            boolean isWatchFromOpen = intent.getBooleanExtra("isWatchFromOpen", false);
            if(!isWatchFromOpen) {
                // updateDialogContent reads getIntent(), so the new intent must be installed first
                // or the old extras would be shown.
                setIntent(intent);
                updateDialogContent();
            }
        }
    }

    @Override
    protected void create() {
        self = this;
        // Sets activity-level window flags, builds the two connect-button listeners once, and
        // announces the incoming alert by broadcast and event log.
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // 1. set window flags
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // The activity window gets the system-error type through DeviceUtils, while the dialog
        // uses the overlay type.
        window.setType(DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));

        // 2. on close callback
        if (cancelListener == null) {
            // Opens the log screen for an EmergencyCallMessage, or the map viewer titled with the
            // location-access result for a LocationAccessResultMessage; other subclasses open
            // nothing. The activity is not finished here, and the cancel broadcast is sent only
            // when a real notification id arrived instead of the -99999 default.
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled = true;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if(deviceMessage instanceof ReceiverMessage.EmergencyCallMessage) {
                        Intent finishIntent = new Intent(ReceiverEmergencyCallMessageDialogActivity.this, FriendAlarmLogActivity.class);
                        finishIntent.putExtra("deviceId", deviceId);
                        finishIntent.putExtra("redirectMainFragmentType", ReceiverMainFragment.FragmentType.EmergencyCallMessage);
                        startActivity(finishIntent);

                    } else if(deviceMessage instanceof LocationAccessResultMessage) {
                        // The device row may be missing, in which case the map viewer gets no
                        // subtitle.
                        ReceiverDevice receiverDevice = EmergencyDatabaseDao.getReceiverDevice(context, deviceMessage.getDeviceId());

                        Intent logIntent = new Intent(context, ReceiverMapViewerActivity.class);
                        logIntent.putExtra("title", getString(StringRes.src_a_recmd_location_access_result_title));
                        if(receiverDevice != null) {
                            logIntent.putExtra("subtitle", receiverDevice.getDisplayNickname());
                        }
                        logIntent.putExtra("message", deviceMessage);
                        startActivity(logIntent);
                    }

                    if (notificationId != -99999) {
                        sendCancelBroadcast();
                    }
                }
            };
        }

        // 3. on connect callback
        if (connectListener == null) {
            // Sets connected and finished before launching, so when finish() leads to destroy and
            // the dialog dismisses, no floating widget is posted and the alarm-cancel broadcasts
            // go out. Requires an EmergencyCallMessage and asks the main screen to auto-start
            // connection and streaming.
            connectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    connected = true;
                    finished = true;

                    // start streaming
                    EventSender.sendData(self, EventSender.EventType.EmergencyCallConnect, "긴급알림 관제시작");
                    ReceiverMessage.EmergencyCallMessage message = (ReceiverMessage.EmergencyCallMessage)deviceMessage;

                    log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> alarm send target :" + app.getConfig().getTarget());

                    Intent intent = new Intent(ReceiverEmergencyCallMessageDialogActivity.this.context,FriendAlarmMainActivity.class);

                    intent.putExtra("uid", message.getUid());
                    intent.putExtra("deviceId", ReceiverEmergencyCallMessageDialogActivity.this.deviceId);
                    intent.putExtra("autoStartConnect", true);
                    intent.putExtra("autoStartStreaming", true);
                    startActivity(intent);

                    finish();
                }
            };
        }

        // Sends the make-widget action without extras at creation; the dismiss path later sends
        // the same action carrying the message extras.
        LocalBroadcastManager.getInstance(self).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_MAKE_FLOATIKNG_WIDGET"));
        EventSender.sendData(self, EventSender.EventType.EmergencyReceiveCall, "긴급알람신호 수신");
    }

    @Override
    protected void begin() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Dismisses the overlay so its window and siren animation do not outlive the activity; only a
     * resolved alert (finished) stops the continuous alarm and removes the floating widget.
     */
    @Override
    public void destroy() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if(finished) {
            LocalBroadcastManager.getInstance(self).sendBroadcast(new Intent("com.lanravex.android.emergency.service.receiver.ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL"));
            LocalBroadcastManager.getInstance(self).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_DESTROY_FLOATIKNG_WIDGET"));
        }
    }

    /**
     * Re-posts the alert as a floating widget with the same notification id, message, text and
     * device id, so the alert can be reopened later; skipped after connect or finish.
     */
    private void sendFloatingWidgetBroadcast(int notificationId, DeviceMessage deviceMessage, int cmd, CharSequence text, String deviceId) {

        if (connected) {
            return;
        }

        if (finished) {
            return;
        }

        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_MAKE_FLOATIKNG_WIDGET");
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("message", deviceMessage);
        intent.putExtra("text", text);
        intent.putExtra("deviceId", deviceId);
        LocalBroadcastManager.getInstance(self).sendBroadcast(intent);
    }

    /**
     * Reads the receiver_device row for info's device id and copies id, marker colour, profile
     * paths, nickname and location update time into info. With no row, info is returned unchanged;
     * the cursor is closed on both paths.
     */
    private FriendInfo loadDeviceInfo(FriendInfo info) {
        // get device info

        // DB 사용
        SQLiteDatabase db = EmergencyDatabaseDao.getWritableDatabase(context);

        String query = "select * from receiver_device where  device_id = ?";

        Cursor c = db.rawQuery(query, new String[]{info.getDeviceId()});
        if (c.getCount() == 0) {
            c.close();
            return info;
        }

        if (c.moveToFirst()) {

            info.setDeviceId(c.getString(c.getColumnIndex("device_id")));
            info.setMarkerColor(c.getInt(c.getColumnIndex("markerColor")));
            info.setProfileImagePath(c.getString(c.getColumnIndex("profile_image_path")));
            info.setProfileThumbnailImagePath(c.getString(c.getColumnIndex("profile_thumbnail_image_path")));
            info.setNickname(c.getString(c.getColumnIndex("nickname")));
            info.setTime(c.getLong(c.getColumnIndex("location_update_date")));
        }
        c.close();
        return info;
    }

    /**
     * Asks the notification service side to cancel by command and notificationId, which may still
     * be the -99999 default on the close-link path.
     */
    private void sendCancelBroadcast() {

        Intent intent = new Intent("com.lanravex.android.emergency.service.receiver.ACTION_NOTIFICATION_EMERGENCY_CALL_CANCEL");
        intent.putExtra("cmd", cmd);
        intent.putExtra("notificationId", notificationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * AlertDialog with a custom layout whose views are bound in onCreate, so every setter works
     * only after create() has run; the activity therefore calls createAndShow before
     * setCloseButton and updateDialogContent.
     */
    public static class EmergencyCallDialog extends AlertDialog {

        private final int layoutId;
        private final Context context;
        private final androidx.appcompat.app.AlertDialog.Builder builder = null;

        private TextView userText;
        private TextView messageText;
        private TextView addressText;
        private TextView timeText;
        private CircleImageView profileImage;
        private ImageView sirenImage;
        private AnimationDrawable sirenAnimation;
        private ImageButton connectButton;
        private TextView disconnectText;

        public EmergencyCallDialog(@NonNull Context context, int layoutId) {
            super(context, StyleIds.AppTheme);
            this.context = context;
            this.layoutId = layoutId;
        }

        /**
         * create() runs onCreate and binds the views before show(), so callers can use the setters
         * right after this returns.
         */
        public void createAndShow() {
            create();
            show();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(layoutId);

            userText = (TextView) findViewById(ViewIds.dialog_user);
            messageText = (TextView) findViewById(ViewIds.dialog_message);
            addressText = (TextView) findViewById(ViewIds.dialog_address);
            timeText = (TextView) findViewById(ViewIds.dialog_time);
            profileImage = (CircleImageView) findViewById(ViewIds.dialog_profile);
            sirenImage = (ImageView) findViewById(ViewIds.dialog_siren);
            // The siren image's drawable must be an AnimationDrawable for this cast; it starts
            // here and is stopped in dismiss.
            sirenAnimation = (AnimationDrawable) sirenImage.getDrawable();
            sirenAnimation.start();
            connectButton = (ImageButton) findViewById(ViewIds.dialog_connect);
            disconnectText = (TextView) findViewById(ViewIds.dialog_disconnect);
            // Underlines the whole disconnect label, from index 0 to its full length.
            SpannableString spanString = new SpannableString(disconnectText.getText().toString());
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            disconnectText.setText(spanString);
        }

        public void setCloseButton(View.OnClickListener listener) {
            disconnectText.setOnClickListener(listener);
        }

        private void setUser(String user) {
            userText.setVisibility(View.VISIBLE);
            userText.setText(user);
        }

        /**
         * Joins exactly the first three elements with newlines and ignores the rest; needs at
         * least three. Example: ["A","B","C","10:00"] gives "A\nB\nC".
         */
        private void appendUsers(String[] user) {

            userText.setVisibility(View.VISIBLE);

            String userAll = user[0] + "\n";
            userAll += user[1] + "\n";
            userAll += user[2];

            System.out.println(">>>>>>>>>>>>>>>>>>>>>>> setUserTextAppend  " + userAll);
            userText.setText(userAll);
        }

        private void setAddress(String address) {
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(address);
        }

        /**
         * Passing null hides the message row; the streaming layout uses this.
         */
        private void setMessage(String message) {
            if (message == null) {
                messageText.setVisibility(View.GONE);
            } else {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }
        }

        /**
         * Glide shows the placeholder while loading and into the profile view.
         */
        private void loadProfileImage(String url) {
            Glide.with(context)
                    .load(url)
                    .placeholder(DrawableRes.img_left_profile)
                    .into(profileImage);
        }

        private void setTime(String time) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(time);
        }

        private void setConnectListener(View.OnClickListener listener) {
            connectButton.setOnClickListener(listener);
        }

        private void setConnectEnabled(boolean enabled) {
            connectButton.setEnabled(enabled);
        }

        private void setConnectBackground(int drawableId) {
            connectButton.setBackgroundResource(drawableId);
        }

        /**
         * Stops the siren after dismissing; the null check covers a dismiss before onCreate bound
         * the drawable.
         */
        @Override
        public void dismiss() {
            super.dismiss();

            if (sirenAnimation != null) {
                if (sirenAnimation.isRunning()) {
                    sirenAnimation.stop();
                }
            }
        }
    }

    /**
     * Re-reads all intent extras, locks portrait, clears cancelled, and rebuilds the dialog fields
     * and connect-button behaviour; called from updateUi and from onNewIntent.
     */
    private void updateDialogContent() {

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cancelled = false;

        // -99999 is the no-notification value checked by the cancel listener.
        this.notificationId = getIntent().getIntExtra("notificationId", -99999);
        this.deviceMessage = (DeviceMessage) getIntent().getSerializableExtra("message");
        // The "message" extra must be present, since cmd is read from it directly.
        this.cmd = deviceMessage.getCmd();
        this.text = getIntent().getCharSequenceExtra("text");
        this.deviceId = getIntent().getStringExtra("deviceId");

        FriendInfo info = new FriendInfo();                        // Device Info
        info.setDeviceId(this.deviceId);
        info = loadDeviceInfo(info);

        // set profile image
        dialog.loadProfileImage(info.getProfileThumbnailImagePath());

        // Connect or streaming is only possible when the ReceiverControlEnabled bit is set: 21005
        // connects when the location message type is "E", 21002 always connects, 21006 streams;
        // every other case falls to the cancel listener.
        boolean isIntercept = BitUtils.bitwise(app.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.ReceiverControlEnabled);
        boolean isConnect = false;
        boolean isStreaming = false;

        if (isIntercept) {
            if (deviceMessage.getCmd() == 21005) {
                ReceiverMessage.EmergencyCallLocationMessage message = (ReceiverMessage.EmergencyCallLocationMessage) deviceMessage;
                isConnect = message.getType().equals("E");
            } else if (deviceMessage.getCmd() == 21002) {
                isConnect = true;
            } else if (deviceMessage.getCmd() == 21006) {
                isStreaming = true;
            }
        }

        // set text
        String[] lines = this.text.toString().split("\n");

        for (int index = 0; lines.length > index; index++) {
            String line = lines[index];

            if (deviceMessage.getCmd() == 21002) {

                if (lines.length == 4) {

                    switch (index) {
                        case 0: // ...님의 긴급알람
                            dialog.setUser(line);
                            break;
                        case 1: // 긴급알람 내용
                            dialog.setMessage(line);
                            break;
                        case 3: // 요청시간
                            dialog.setTime(line);
                            break;
                        default:
                            break;
                    }

                } else {
                    switch (index) {
                        case 0: // ...님의 긴급알람
                            dialog.setUser(line);
                            break;
                        case 1: // 긴급알람 내용
                            dialog.setMessage(line);
                            break;
                        case 3: // 주소
                            dialog.setAddress(line);
                            break;
                        case 5: //요청시간
                            dialog.setTime(line);
                            break;
                        default:
                            break;
                    }
                }
            } else if (deviceMessage.getCmd() == 21005) {
                switch (index) {
                    case 0: // ...님의 긴급알람
                        dialog.setUser(line);
                        break;
                    case 1: // 긴급알람 내용
                        dialog.setMessage(line);
                        break;
                    case 3: // 주소
                        dialog.setAddress(line);
                        break;
                    case 5: //요청시간
                        dialog.setTime(line);
                        break;
                    default:
                        break;
                }
            }

        }

        // Streaming replaces the normal layout: message hidden, first three lines as users, last
        // line as time, and its own launcher on the connect button instead of the connect or
        // cancel listener.
        if (isStreaming) {

            // Only for the "gimcheon" config target is the button's enabled state changed, enabled
            // here and disabled in the other branch.
            if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
                dialog.setConnectEnabled(true);
            }

            lines = this.text.toString().split("\n");

            dialog.setMessage(null);
            dialog.appendUsers(lines);

            dialog.setTime(lines[lines.length - 1]);
            dialog.setConnectBackground(DrawableRes.selecter_callmessage_streaming_btn);
            dialog.setConnectListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> isStreaming ");

                    // start streaming
                    EventSender.sendData(self, EventSender.EventType.EmergencyCallConnect, "긴급알림 관제시작");
                    // Requires an EmergencyCallStreamingMessage; the "gimcheon" target opens the
                    // main alarm screen, any other the streaming viewer.
                    ReceiverMessage.EmergencyCallMessage m = (ReceiverMessage.EmergencyCallStreamingMessage) deviceMessage;

                    // finished is set before finish() so destroy sends the cancel broadcasts and
                    // the dismiss adds no widget.
                    finished = true;
                    Intent intent;
                    if(!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
                        intent = new Intent(context, FriendAlarmMainActivity.class);
                    } else {
                        intent = new Intent(self, ReceiverEmergencyCallStreamingViewerActivity.class);
                    }

                    intent.putExtra("message", m);
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("uid", m.getUid());
                    startActivity(intent);
                    log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> isStreaming m: " + m);

                    finish();
                }
            });

        } else {

            if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
                dialog.setConnectEnabled(false);
            }


            dialog.setConnectBackground(DrawableRes.selecter_callmessage_connect_btn);

            // A dialog not yet visible gets its button listener when it appears, via the show
            // listener; a visible one, as after onNewIntent, gets it at once. The final copy lets
            // the anonymous class capture isConnect.
            if (!dialog.isShowing()) {
                // 4. setup dialog listener
                final boolean finalIsConnect = isConnect;
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        // set button listener
                        applyConnectListener(finalIsConnect);
                    }
                });

                DialogUtils.show(this, dialog);

            } else {
                applyConnectListener(isConnect);
            }
        }
    }

    /**
     * true attaches connectListener (start live control), false attaches cancelListener (open log
     * or map); a null dialog is ignored.
     */
    private void applyConnectListener(boolean connect) {
        if (dialog != null) {
            log.debug("is connect ? " + connect);
            if (connect) {
                dialog.setConnectListener(connectListener);
            } else {
                dialog.setConnectListener(cancelListener);
            }
        }
    }
}
