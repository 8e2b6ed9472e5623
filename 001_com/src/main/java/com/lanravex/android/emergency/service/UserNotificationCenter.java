/*
 * Builds the app's status-bar notifications and hands them to NotificationUtils.notify or the
 * NotificationManager. The main one is a single foreground notification whose title, icon, colour
 * and action buttons follow the service and emergency-call state. Separate notifications cover a
 * secondary emergency chooser and its result, MDM status and messages, a file-lock security notice
 * and safe-area alerts. createBaseNotification must run first: it creates the shared builder and
 * caches the built Notification in baseNotification. After that, updateBaseNotification filters
 * repeated states and calls updateContentView, which edits either the RemoteViews layout or the
 * builder's actions and title, then reposts under FOREGROUND_NOTIFICATION_ID.
 */
package com.lanravex.android.emergency.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.mdm.MdmSetupActivity;
import com.lanravex.android.emergency.security.FileLockUtils;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import app.util.NotificationUtils;
import app.util.StringMasker;

public class UserNotificationCenter {

    private static final Logger logger = Logger.getLogger(UserNotificationCenter.class);


    /**
     * Intent actions put on the broadcasts that getActionPendingIntent sends to
     * PublicBroadcastToaster. The receiving side must match these exact strings, so a rename has
     * to change both ends.
     */
    public static final String ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY = "com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY";
    public static final String ACTION_NOTIFICATION_SHOW_CHAT = "com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_CHAT";
    public static final String ACTION_NOTIFICATION_SHOW_CAMERA = "com.lanravex.android.emergency.ACTION_NOTIFICATION_SHOW_CAMERA";
    public static final String ACTION_NOTIFICATION_PLAY_SIGNAL = "com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL";
    public static final String ACTION_NOTIFICATION_CONTROL_CLOSE = "com.lanravex.android.emergency.ACTION_NOTIFICATION_CONTROL_CLOSE";
    public static final String ACTION_NOTIFICATION_EMERGENCY_SECOND_CALL = "com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_CALL";
    public static final String ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN = "com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN";
    public static final String ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM = "com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM";
    public static final String ACTION_NOTIFICATION_EMERGENCY_SECOND_CANCEL = "com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_CANCEL";
    public static final String ACTION_NOTIFICATION_EMERGENCY_SECOND_COMPLETED = "com.lanravex.android.emergency.ACTION_NOTIFICATION_EMERGENCY_SECOND_COMPLETED";
    public static final String ACTION_NOTIFICATION_MAIN = "com.lanravex.android.emergency.ACTION_NOTIFICATION_MAIN";

    /**
     * Channel ids. The builders below repeat several of these as string literals, such as
     * "notification.user.MDM", so a change here also needs the matching literal changed.
     */
    public static final String CHANNEL_ID_BASE = "notification.center.BASE";
    public static final String CHANNEL_ID_BASE_SECONDARY = "notification.center.BASE_SECONDARY";
    public static final String CHANNEL_ID_BASE_MESSAGE = "notification.user.BASE_MESSAGE";
    public static final String CHANNEL_ID_BRODCAST = "notification.user.BRODCAST";
    public static final String CHANNEL_ID_MDM = "notification.user.MDM";
    public static final String CHANNEL_ID_MDM_MESSAGE = "notification.user.MDM_MESSAGE";
    public static final String CHANNEL_ID_FILE_LOCK = "notification.user.FILE_LOCK";

    /**
     * Display names passed to NotificationUtils.notify next to the channel ids for the secondary,
     * MDM, MDM message and file-lock notifications.
     */
    public static final String CHANNEL_NAME_BROADCAST = "BRODCAST";
    public static final String CHANNEL_NAME_BASE_SECONDARY = "BASE_SECONDARY";
    public static final String CHANNEL_NAME_BASE_MESSAGE = "BASE_MESSAGE";
    public static final String CHANNEL_NAME_MDM = "MDM";
    public static final String CHANNEL_NAME_MDM_MESSAGE = "MDM_MESSAGE";
    public static final String CHANNEL_NAME_FILE_LOCK = "FILE_LOCK";

    /**
     * Posting again under the same id replaces the earlier notification. For example,
     * createMdmNotification, showMdmNotification, showMdmMessageNotification and
     * showSafeAreaNotification all use MDM_NOTIFICATION_ID, so each one replaces whichever of them
     * was shown before.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;
    public static final int EMERGENCY_SECOND_NOTIFICATION_ID = 2;
    public static final int BROADCAST_NOTIFICATION_ID = 3;
    public static final int BASE_MESSAGES_NOTIFICATION_ID = 4;
    public static final int MDM_NOTIFICATION_ID = 5;
    public static final int MDM_NOTIFICATION_MESSAGE_ID = 6;
    public static final int SECURITY_NOTIFICATION_ID = 7;
    public static final int SECURITY_FILELOCK_COMPLETED_NOTIFICATION_ID = 8;

    /**
     * Outcome of a secondary emergency request. showEmergencySecondStatusNotification maps each
     * value to one resource string.
     */
    public enum SecondCallStatus {
        Request,
        Success,
        Empty,
        Failure
    }

    /**
     * States fed to updateBaseNotification. The connection pair only recolours the notification,
     * the New and Normal pair only swaps the small icon, the Begin and End group rebuilds the
     * actions, and AvailableControlClose only touches the custom layout.
     * EmergencyCallStatusNewProcessing and EmergencyCallStatusNewFailed have no branch in
     * updateContentView.
     */
    public enum NotificationStatus {
        None,
        ServiceRunning,

        ServerConnected,
        ServerDisconnected,

        EmergencyCallStatusNewProcessing,
        EmergencyCallStatusNewFailed,
        EmergencyCallStatusNew,
        EmergencyCallStatusNormal,

        BeginEmergencyCall,
        BeginEmergencyCallCloseVideoLive,
        BeginEmergencyCallWithVideoLive,
        EndEmergencyCall,

        AvailableControlClose
    }

    /**
     * Selects what a notification button does. Main opens the startup activity, and PlaySignal
     * does the same on SDK above 30. Every other value becomes a broadcast carrying one of the
     * ACTION_ strings.
     */
    private enum PendingIntentType {
        Main,
        EmergencyCall,
        EmergencyCallChat,
        EmergencyCallCamera,
        PlaySignal,
        ControlClose,
        EmergencySecondCall,
        EmergencySecondScream,
        EmergencySecondSiren,
        EmergencySecondCancel
    }

    /**
     * When this is a UserMainService, its hidden-notification flag controls reposting.
     * updateBaseNotification does nothing for any other kind of context.
     */
    private final Context context;
    private final NotificationManager notifyManager;

    /**
     * Request-code source for broadcast PendingIntents and getNextId. It starts at 1000, so the
     * first code handed out is 1001.
     */
    private final AtomicInteger idCounter = new AtomicInteger(1000);

    /**
     * Last built foreground notification. Once it is non-null, createBaseNotification without
     * force returns it instead of building a new one.
     */
    private Notification baseNotification;
    /**
     * Shared foreground builder, created by createBaseNotification. While it is null,
     * updateBaseNotification returns without doing anything.
     */
    private NotificationCompat.Builder builder;

    /**
     * When non-null, state changes edit this layout instead of the builder's title and actions.
     * updateContentView then skips its final build and post.
     */
    private RemoteViews contentViews;

    /**
     * Last status passed to updateBaseNotification. It is null until the first call and is used to
     * skip repeats.
     */
    private NotificationStatus currentStatus;

    private final BroadcastReceiver receiver;


    /**
     * Only fetches the system NotificationManager. No notification exists until
     * createBaseNotification is called.
     */
    public UserNotificationCenter(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;

        notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Adds the play-signal and emergency-call buttons to the shared builder.
     * createBaseNotification calls this just before applying the None status, and that status
     * clears builder.mActions when contentViews is null.
     */
    private void addCallActions() {
        builder.addAction(DrawableRes.icon_no_1, context.getString(StringRes.layout_n_m_play_signal), getActionPendingIntent(PendingIntentType.PlaySignal));
        builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_emergency_call), getActionPendingIntent(PendingIntentType.EmergencyCall));
    }

    /**
     * Tap target for the MDM notifications, opening MdmSetupActivity. Request code 0 with
     * FLAG_UPDATE_CURRENT means every call updates the same PendingIntent rather than adding one.
     */
    private PendingIntent buildContentIntent() {

        Intent notificationIntent = new Intent(context, MdmSetupActivity.class);
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Returns null only on the logged path at the end. The Main and PlaySignal types on newer SDKs
     * return activity intents; every other type returns a broadcast intent.
     */
    private PendingIntent getActionPendingIntent(PendingIntentType type) {


        if (type == PendingIntentType.Main) {

            // Starts the config's startup activity the way the launcher would, using ACTION_MAIN
            // with the LAUNCHER category in a new task.
            EmergencyApplication app = (EmergencyApplication) context.getApplicationContext();

            Intent intent = new Intent(context, app.getConfig().getStartUpActivity());
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // On SDK above 30, the playCall extra tells the started activity to begin the call
            // itself instead of relying on a broadcast.
            if (Build.VERSION.SDK_INT > 30) {
                intent.putExtra("playCall", true);
            }


            return PendingIntent.getActivity(context, 0, intent, getFlagUpdateCurrent());

        } else {
            // All the non-Main enum values are matched below, so action stays null only when type
            // itself is null.
            String action = null;


            if (type == PendingIntentType.EmergencyCall) {
                action = ACTION_NOTIFICATION_SHOW_HIDE_EMERGENCY;
            } else if (type == PendingIntentType.EmergencyCallChat) {
                action = ACTION_NOTIFICATION_SHOW_CHAT;
            } else if (type == PendingIntentType.EmergencyCallCamera) {
                action = ACTION_NOTIFICATION_SHOW_CAMERA;

            } else if (type == PendingIntentType.PlaySignal) {
                // On SDK 31 and above, play-signal opens the startup activity with the playSignal
                // extra at the fixed request code 100. On 30 and below it broadcasts
                // ACTION_NOTIFICATION_PLAY_SIGNAL like the other buttons.
                if (Build.VERSION.SDK_INT > 30) {

                    EmergencyApplication app = (EmergencyApplication) context.getApplicationContext();

                    Intent intent = new Intent(context, app.getConfig().getStartUpActivity());

                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("playSignal", true);
                    return PendingIntent.getActivity(context, 100, intent, getFlagUpdateCurrent());

                } else {
                    action = ACTION_NOTIFICATION_PLAY_SIGNAL;

                }
            } else if (type == PendingIntentType.ControlClose) {
                action = ACTION_NOTIFICATION_CONTROL_CLOSE;

            } else if (type == PendingIntentType.EmergencySecondCall) {
                action = ACTION_NOTIFICATION_EMERGENCY_SECOND_CALL;

            } else if (type == PendingIntentType.EmergencySecondSiren) {
                action = ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN;

            } else if (type == PendingIntentType.EmergencySecondScream) {
                action = ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM;

            } else if (type == PendingIntentType.EmergencySecondCancel) {
                action = ACTION_NOTIFICATION_EMERGENCY_SECOND_CANCEL;

            }


            if (action != null) {
                // Every call takes a fresh request code, so rebuilding the actions creates new
                // PendingIntents instead of updating old ones. For example, the first two buttons
                // built get 1001 and 1002.
                int rc = idCounter.incrementAndGet();
                // Explicit component, so only PublicBroadcastToaster receives these actions.
                Intent intent = new Intent(context, PublicBroadcastToaster.class);
                intent.setAction(action);
                return PendingIntent.getBroadcast(context, rc, intent, getFlagUpdateCurrent());
            }
        }
        // Reached only for a null type.
        logger.error("unknown pending intent type >> " + type);
        return null;


    }


    /**
     * Opens UserMainActivity in Verify password mode with redirectSecurityMain set. Request code 0
     * with FLAG_UPDATE_CURRENT replaces the extras on each call.
     */
    private PendingIntent buildSecurityIntent() {
        Intent intent = new Intent(context, UserMainActivity.class);
        intent.putExtra("inputType", FileLockUtils.PasswordMode.Verify);
        intent.putExtra("redirectSecurityMain", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Always treated as Android 7 or higher.
    private boolean isAndroid7OrHigher() {
        return true;
    }

    /**
     * Applies a status without extra data. createBaseNotification uses it to set the initial None
     * state.
     */
    private void applyBaseStatus(NotificationStatus status) {
        updateContentView(status, null);
    }

    /**
     * Each branch edits either contentViews, when a custom layout exists, or the shared builder.
     * Connection and icon branches build baseNotification at once, and the final block builds
     * again and posts when there is no layout.
     */
    private void updateContentView(NotificationStatus status, Bundle data) {

        logger.debug("noti >> update base content view >> " + status + " contentViews=" + contentViews);

        if (status == NotificationStatus.None) {
            // Returning here also skips the final build and post, so a suppressed None leaves the
            // posted notification untouched.
            if (suppressUpdates) {
                return;
            }

            if (contentViews != null) {
                contentViews.setImageViewResource(ViewIds.mainIcon, DrawableRes.icon_top_off);

                contentViews.setViewVisibility(ViewIds.emergencyCallLayout, View.GONE);
                contentViews.setViewVisibility(ViewIds.playSignalLayout, View.GONE);

                contentViews.setViewVisibility(ViewIds.chatLayout, View.GONE);
                contentViews.setViewVisibility(ViewIds.cameraLayout, View.GONE);

                contentViews.setViewVisibility(ViewIds.closeBtn, View.GONE);

                contentViews.setTextViewText(ViewIds.titleText, context.getString(StringRes.src_nc_verifying_service, context.getString(StringRes.app_name)));
            } else {
                // Clearing mActions first stops buttons from the previous state piling up. Because
                // isAndroid7OrHigher returns true, the title is formatted with an empty string
                // instead of the app name.
                builder.mActions.clear();
                if (isAndroid7OrHigher()) {
                    builder.setContentTitle(context.getString(StringRes.src_nc_verifying_service, ""));
                } else {
                    builder.setContentTitle(context.getString(StringRes.src_nc_verifying_service, context.getString(StringRes.app_name)));
                }
            }
        } else if (status == NotificationStatus.ServiceRunning) {
            if (suppressUpdates) {
                return;
            }

            if (contentViews != null) {
                contentViews.setImageViewResource(ViewIds.mainIcon, DrawableRes.icon_top_off);

                contentViews.setViewVisibility(ViewIds.emergencyCallLayout, View.VISIBLE);
                contentViews.setViewVisibility(ViewIds.playSignalLayout, View.VISIBLE);

                contentViews.setTextViewText(ViewIds.titleText, context.getString(StringRes.app_name));
            } else {
                builder.mActions.clear();

                // getAndroid7OrHigherContentTitle returns null here, so the title is cleared and
                // only the content text shows.
                builder.setContentTitle(getAndroid7OrHigherContentTitle(context.getString(StringRes.app_name)));

                EmergencyApplication app = (EmergencyApplication) context.getApplicationContext();

                String name = app.getConfig().getTarget();

                // When the config target is "gimcheon", the notification gets its own description
                // and no buttons. Any other target, including an empty one, gets the standard text
                // plus the play-signal and emergency-call buttons.
                if (!TextUtils.isEmpty(name) && app.getConfig().getTarget().equals("gimcheon")) {
                    builder.setContentText(context.getString(StringRes.src_unc_content_text_emergency_description_gimcheon));
                } else {
                    builder.setContentText(context.getString(StringRes.src_unc_content_text_emergency_description));

                    builder.addAction(DrawableRes.icon_no_1, context.getString(StringRes.layout_n_m_play_signal), getActionPendingIntent(PendingIntentType.PlaySignal));
                    // The cut-off here is SDK above 29, but PlaySignal switches at above 30. On
                    // SDK 30 the emergency-call button therefore opens the startup activity, while
                    // play-signal still broadcasts.
                    if (Build.VERSION.SDK_INT > 29) {
                        builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_emergency_call), getActionPendingIntent(PendingIntentType.Main));
                    } else {
                        builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_emergency_call), getActionPendingIntent(PendingIntentType.EmergencyCall));
                    }
                }
            }
        } else if (status == NotificationStatus.ServerDisconnected) {
            // Connection changes only recolour the builder, gray when disconnected and the primary
            // dark colour when connected, and swap the layout icon. The title, text and actions
            // are left as they were.
            baseNotification = builder.setColor(context.getResources().getColor(android.R.color.darker_gray)).build();
            if (contentViews != null) {
                contentViews.setImageViewResource(ViewIds.mainIcon, DrawableRes.icon_top_off);
            }
        } else if (status == NotificationStatus.ServerConnected) {
            baseNotification = builder.setColor(context.getResources().getColor(ColorRes.color_primary_dark)).build();
            if (contentViews != null) {
                contentViews.setImageViewResource(ViewIds.mainIcon, DrawableRes.icon_top_on);
            }
        } else if (status == NotificationStatus.EmergencyCallStatusNew) {
            // New and Normal differ only in the small icon. The final block rebuilds and posts it
            // when there is no layout.
            baseNotification = builder.setSmallIcon(DrawableRes.icon_top_flat_new).build();
        } else if (status == NotificationStatus.EmergencyCallStatusNormal) {
            baseNotification = builder.setSmallIcon(DrawableRes.icon_top_flat).build();
        } else if (status == NotificationStatus.BeginEmergencyCall) {

            // Without a data bundle, both parts stay empty and the control-mode title is formatted
            // with blanks.
            String procUserId = "";
            String procUserType = "";

            if (data != null) {
                // The procUserId value goes through StringMasker.left with 2 before it is shown.
                // procUserType "R" and "A" map to resource strings, and any other value becomes
                // empty.
                procUserId = StringMasker.left(data.getString("procUserId", ""), 2);
                procUserType = data.getString("procUserType", "");
                if (procUserType.equals("R")) {
                    procUserType = context.getString(StringRes.src_unc_210114_6609);
                } else if (procUserType.equals("A")) {
                    procUserType = context.getString(StringRes.src_unc_210114_24992);
                } else {
                    procUserType = "";
                }
            }

            baseNotification = builder.setSmallIcon(DrawableRes.icon_top_flat_processing).build();

            if (contentViews != null) {
                contentViews.setTextViewText(ViewIds.titleText, context.getString(StringRes.src_nc_control_mode, context.getString(StringRes.app_name), procUserType, procUserId));

                contentViews.setViewVisibility(ViewIds.chatLayout, View.VISIBLE);
                contentViews.setViewVisibility(ViewIds.cameraLayout, View.GONE);
                contentViews.setViewVisibility(ViewIds.closeBtn, View.GONE);

                contentViews.setOnClickPendingIntent(ViewIds.chatLayout, getActionPendingIntent(PendingIntentType.EmergencyCallChat));
            } else {
                // Builds three buttons: chat, camera and end. The end button reuses icon_no_2 and
                // broadcasts ACTION_NOTIFICATION_CONTROL_CLOSE.
                builder.mActions.clear();
                if (isAndroid7OrHigher()) {
                    builder.setContentTitle(context.getString(StringRes.src_nc_control_mode, "", procUserType, procUserId));
                } else {
                    builder.setContentTitle(context.getString(StringRes.src_nc_control_mode, context.getString(StringRes.app_name), procUserType, procUserId));
                }
                builder.setContentText(context.getString(StringRes.src_unc_210114_43176));

                builder.addAction(DrawableRes.icon_no_1, context.getString(StringRes.layout_n_m_chat), getActionPendingIntent(PendingIntentType.EmergencyCallChat));
                builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_camera), getActionPendingIntent(PendingIntentType.EmergencyCallCamera));

                builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.end), getActionPendingIntent(PendingIntentType.ControlClose));
            }
        } else if (status == NotificationStatus.BeginEmergencyCallCloseVideoLive) {
            // Video live closed: the camera entry is dropped, leaving only chat and end.
            baseNotification = builder.setSmallIcon(DrawableRes.icon_top_flat_processing).build();

            if (contentViews != null) {
                contentViews.setViewVisibility(ViewIds.cameraLayout, View.GONE);
            } else {

                builder.mActions.clear();

                builder.addAction(DrawableRes.icon_no_1, context.getString(StringRes.layout_n_m_chat), getActionPendingIntent(PendingIntentType.EmergencyCallChat));
                builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.end), getActionPendingIntent(PendingIntentType.ControlClose));
            }
        } else if (status == NotificationStatus.BeginEmergencyCallWithVideoLive) {
            // Video live started: the camera entry comes back next to chat and end, with a fresh
            // click intent.
            baseNotification = builder.setSmallIcon(DrawableRes.icon_top_flat_processing).build();

            if (contentViews != null) {
                contentViews.setViewVisibility(ViewIds.cameraLayout, View.VISIBLE);
                contentViews.setOnClickPendingIntent(ViewIds.cameraLayout, getActionPendingIntent(PendingIntentType.EmergencyCallCamera));
            } else {

                builder.mActions.clear();

                builder.addAction(DrawableRes.icon_no_1, context.getString(StringRes.layout_n_m_chat), getActionPendingIntent(PendingIntentType.EmergencyCallChat));
                builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_camera), getActionPendingIntent(PendingIntentType.EmergencyCallCamera));

                builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.end), getActionPendingIntent(PendingIntentType.ControlClose));
            }
        } else if (status == NotificationStatus.EndEmergencyCall) {
            // Returns to the running layout. Unlike ServiceRunning, it always uses the standard
            // description and both buttons, whatever the config target.
            baseNotification = builder.setSmallIcon(DrawableRes.icon_top_flat).build();

            if (contentViews != null) {
                contentViews.setTextViewText(ViewIds.titleText, context.getString(StringRes.app_name));

                contentViews.setViewVisibility(ViewIds.chatLayout, View.GONE);
                contentViews.setViewVisibility(ViewIds.cameraLayout, View.GONE);

                contentViews.setViewVisibility(ViewIds.closeBtn, View.GONE);
            } else {
                builder.mActions.clear();
                builder.setContentTitle(getAndroid7OrHigherContentTitle(context.getString(StringRes.app_name)));
                builder.setContentText(context.getString(StringRes.src_unc_content_text_emergency_description));

                builder.addAction(DrawableRes.icon_no_1, context.getString(StringRes.layout_n_m_play_signal), getActionPendingIntent(PendingIntentType.PlaySignal));
                if (Build.VERSION.SDK_INT > 29) {
                    builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_emergency_call), getActionPendingIntent(PendingIntentType.Main));
                } else {
                    builder.addAction(DrawableRes.icon_no_2, context.getString(StringRes.layout_n_m_emergency_call), getActionPendingIntent(PendingIntentType.EmergencyCall));
                }
            }
        } else if (status == NotificationStatus.AvailableControlClose) {
            // Only the custom layout reacts. Without one, the final block still rebuilds and
            // reposts the builder unchanged.
            if (contentViews != null) {
                contentViews.setViewVisibility(ViewIds.closeBtn, View.VISIBLE);
            }
        } else {
            // Reached for a null status and for the two EmergencyCallStatusNew variants that have
            // no branch. Nothing is built or posted.
            logger.debug(">>>>>>>>>>>>>>>>>>>>>>>> UserNotificationCenter updateBaseContentView status is null");
            return;
        }

        // The final post happens only without a custom layout. It is skipped only when the context
        // is a UserMainService that hides its notification; any other context always posts.
        if (contentViews == null) {
            baseNotification = builder.build();
            if (!(context instanceof UserMainService mainService) || !mainService.isHiddenServiceNotification()) {
                notifyManager.notify(FOREGROUND_NOTIFICATION_ID, baseNotification);
            }
        }
    }

    /**
     * On SDK 30 and above, returns FLAG_MUTABLE combined with FLAG_UPDATE_CURRENT. Below that it
     * returns the raw value 1 << 27. It is public static so other classes can use the same flags.
     */
    public static int getFlagUpdateCurrent() {
        int installed_os_version;
        installed_os_version = Build.VERSION.SDK_INT;
        if (installed_os_version >= 30) {
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return 1 << 27;
        }
    }

    /**
     * Package-private switch. While it is true, None and ServiceRunning changes in
     * updateContentView are ignored; the other statuses still apply.
     */
    boolean suppressUpdates = false;

    public Notification createBaseNotification() {
        // Not forced, so after the first build it returns the cached notification.
        return createBaseNotification(false);
    }

    /**
     * With bForced true, a new builder replaces the old one, dropping its actions and status
     * edits. currentStatus is not reset.
     */
    public Notification createBaseNotification(boolean bForced) {
        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>> UserNotificationCenter createBaseNotification " + bForced);
        if (!bForced && baseNotification != null) {
            return baseNotification;
        }

        // The channel's display name comes from a resource, unlike the constant names used by the
        // other notifications.
        final String appName = context.getString(StringRes.src_s_rm_channel_name_message);

        EmergencyApplication app = (EmergencyApplication) context.getApplicationContext();

        String name = app.getConfig().getTarget();

        // For the "gimcheon" target, the notification is dismissible and auto-cancels, uses
        // CATEGORY_SERVICE and shows no time. Other targets get an ongoing, silent,
        // system-category notification that shows the time.
        if (!TextUtils.isEmpty(name) && name.equals("gimcheon")) {

            logger.debug(">>>>>>>>>>>>>>>>>>>>>>>> UserNotificationCenter createBaseNotification gimcheon 노티 생성 ");

            builder = new NotificationCompat.Builder(context, "notification.receiver.MESSAGE")
                    .setSmallIcon(DrawableRes.icon_top_flat)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(getAndroid7OrHigherContentTitle(context.getString(StringRes.app_name)))
                    .setContentText(context.getString(StringRes.src_nc_started_service))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setShowWhen(false)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);


        } else {
            builder = new NotificationCompat.Builder(context, "notification.receiver.MESSAGE")
                    .setSmallIcon(DrawableRes.icon_top_flat)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(getAndroid7OrHigherContentTitle(context.getString(StringRes.app_name)))
                    .setContentText(context.getString(StringRes.src_nc_started_service))
                    .setCategory(Notification.CATEGORY_SYSTEM)
                    .setShowWhen(true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSilent(true)
                    .setOnlyAlertOnce(true);
        }

        // Order matters here. The buttons are added first, then the None status clears them when
        // there is no layout, sets the verifying title, and builds and posts under
        // FOREGROUND_NOTIFICATION_ID unless the service hides its notification.
        addCallActions();

        applyBaseStatus(NotificationStatus.None);

        // A null contentViews leaves the default notification layout in place.
        builder.setCustomContentView(contentViews);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        // Overrides the PRIORITY_MAX set on the builder above. The builder itself still carries
        // PRIORITY_MAX in the call below.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Id 0 and setNotify(false) are passed here. The returned Notification becomes the new
        // cache that updateBaseNotification reposts for None.
        baseNotification = NotificationUtils.notify(context, 0, "notification.receiver.MESSAGE", appName, NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_MAX, builder, new NotificationUtils.NotificationOptions.Builder().setNotify(false).setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(false).setEnableLights(false).setShowBadge(false).build());
        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>> UserNotificationCenter notification " + baseNotification);
        return baseNotification;
    }


    /**
     * Initial ongoing MDM notification that opens MdmSetupActivity on tap. showMdmNotification
     * later replaces it under the same id.
     */
    public Notification createMdmNotification() {
        final String appName = context.getString(StringRes.src_s_rm_channel_name_mdm);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.user.MDM")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentTitle(context.getString(StringRes.src_s_mdm_noti_title))
                .setContentText(context.getString(StringRes.src_unc_noti_init))
                .setContentIntent(buildContentIntent());

        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);


        return NotificationUtils.notify(context, MDM_NOTIFICATION_ID, "notification.user.MDM", appName, NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_DEFAULT, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(false).setEnableLights(false).setShowBadge(false).build());
    }

    public Notification showMdmNotification(String title) {
        // Passes a null message, so the notification shows only the title.
        return showMdmNotification(title, null);
    }

    /**
     * Same layout as createMdmNotification, but it passes CHANNEL_NAME_MDM rather than the
     * resource-based channel name.
     */
    public Notification showMdmNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.user.MDM")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setShowWhen(false)

                .setContentIntent(buildContentIntent());

        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);


        return NotificationUtils.notify(context, MDM_NOTIFICATION_ID, "notification.user.MDM", CHANNEL_NAME_MDM, NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_DEFAULT, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(false).setEnableLights(false).setShowBadge(false).build());
    }


    /**
     * Posts a builder, usually one from createSecurityNotificationBuilder, under
     * SECURITY_NOTIFICATION_ID. Callers can add content text before passing it in.
     */
    public Notification createSecurityNotification(NotificationCompat.Builder b) {
        return NotificationUtils.notify(context, SECURITY_NOTIFICATION_ID, "notification.user.FILE_LOCK", CHANNEL_NAME_FILE_LOCK, NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_DEFAULT, b, new NotificationUtils.NotificationOptions.Builder().setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(false).setEnableLights(false).setShowBadge(false).build());
    }

    /**
     * Returns the builder unposted and without content text. Its time is set to the moment it is
     * created.
     */
    public NotificationCompat.Builder createSecurityNotificationBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.user.FILE_LOCK")
                .setSmallIcon(DrawableRes.ic_filelock_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setContentTitle(context.getString(StringRes.src_unc_security_service))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(buildSecurityIntent());

        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        return builder;
    }

    public void updateBaseNotification(NotificationStatus status) {
        // Shorthand for a non-forced update with no data.
        updateBaseNotification(status, null);
    }

    public void updateBaseNotification(NotificationStatus status, Bundle data) {
        updateBaseNotification(status, data, false);
    }


    /**
     * Does nothing unless the context is a UserMainService and createBaseNotification has already
     * created the builder. For example, two ServerConnected calls in a row leave the second
     * ignored, while bForced true rebuilds and reposts anyway.
     */
    public void updateBaseNotification(NotificationStatus status, Bundle data, boolean bForced) {
        if (context instanceof UserMainService mainService) {

            logger.debug(">>>>>>>>>>>>> UserNotificationCenter updateBaseNotification  " + status);


            boolean hiddenServiceNotification = false;

            hiddenServiceNotification = mainService.isHiddenServiceNotification();

            if (builder == null) {
                return;
            }

            // None reposts the cached notification as it is, without calling updateContentView, so
            // suppressUpdates is not consulted here.
            if (status == NotificationStatus.None) {
                if (!hiddenServiceNotification) {
                    notifyManager.notify(FOREGROUND_NOTIFICATION_ID, baseNotification);
                }
            } else {


                if (!bForced && currentStatus == status) {
                    return;
                }

                updateContentView(status, data);

                if (!hiddenServiceNotification) {
                    notifyManager.notify(FOREGROUND_NOTIFICATION_ID, baseNotification);

                }
            }

            // Recorded even when updateContentView returned early, such as when suppressed or for
            // an unhandled status. A later identical status is then skipped.
            currentStatus = status;
        }
    }

    /**
     * Returns null while isAndroid7OrHigher is true, which makes every caller clear its title.
     */
    public String getAndroid7OrHigherContentTitle(String title) {
        if (isAndroid7OrHigher()) {
            return null;
        } else {
            return title;
        }
    }

    public Notification getCurrentBaseNotifiction() {
        return baseNotification;
    }

    public NotificationStatus getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Shares its counter with the request codes for broadcast PendingIntents, so ids taken here
     * never collide with those codes.
     */
    public int getNextId() {
        return idCounter.incrementAndGet();
    }

    public NotificationManager getNotifyManager() {
        return notifyManager;
    }

    /**
     * cancelAll removes every notification this app has posted, not just the foreground one.
     */
    public void removeNotification() {
        logger.debug(">>>>>>>>>>>>>> noti  removeNotification()");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    /**
     * Chooser with call, scream and siren tap areas and a close button. Each tap area gets a new
     * broadcast PendingIntent, and the title text is set but then hidden.
     */
    public void showEmergencySecondNotification() {
        logger.debug("show second notification.");
        RemoteViews secondContentViews = new RemoteViews(context.getPackageName(), LayoutRes.notification_second);
        secondContentViews.setImageViewResource(ViewIds.mainIcon, DrawableRes.icon_top_on);
        secondContentViews.setOnClickPendingIntent(ViewIds.callLayout, getActionPendingIntent(PendingIntentType.EmergencySecondCall));
        secondContentViews.setOnClickPendingIntent(ViewIds.screamLayout, getActionPendingIntent(PendingIntentType.EmergencySecondScream));
        secondContentViews.setOnClickPendingIntent(ViewIds.sirenLayout, getActionPendingIntent(PendingIntentType.EmergencySecondSiren));
        secondContentViews.setOnClickPendingIntent(ViewIds.closeBtn, getActionPendingIntent(PendingIntentType.EmergencySecondCancel));
        secondContentViews.setTextViewText(ViewIds.titleText, "Choose Type: ");
        secondContentViews.setViewVisibility(ViewIds.titleText, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.center.BASE_SECONDARY")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(getAndroid7OrHigherContentTitle(context.getString(StringRes.src_notification_second_title)))
                .setContentText(context.getString(StringRes.src_notification_second_text))
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .extend(new NotificationCompat.WearableExtender().setBridgeTag("emergencyWatch"))
                .setCustomContentView(secondContentViews);

        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        NotificationUtils.notify(context, EMERGENCY_SECOND_NOTIFICATION_ID, "notification.center.BASE_SECONDARY", CHANNEL_NAME_BASE_SECONDARY, NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_HIGH, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(false).setEnableLights(false).setShowBadge(false).build());
    }

    public void showEmergencySecondStatusNotification(SecondCallStatus status) {
        // A null status leaves the text null, so the notification shows no content text.
        String text = null;
        if (status == SecondCallStatus.Request) {
            text = context.getString(StringRes.src_notification_second_status_request);
        } else if (status == SecondCallStatus.Success) {
            text = context.getString(StringRes.src_notification_second_status_success);
        } else if (status == SecondCallStatus.Empty) {
            text = context.getString(StringRes.src_notification_second_status_empty);
        } else if (status == SecondCallStatus.Failure) {
            text = context.getString(StringRes.src_notification_second_status_failure);
        }

        // Uses the chooser's id, so the result replaces the chooser. Unlike the chooser, it is not
        // ongoing and disappears when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.center.BASE_SECONDARY")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(text)
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true);

        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        NotificationUtils.notify(context, EMERGENCY_SECOND_NOTIFICATION_ID, "notification.center.BASE_SECONDARY", CHANNEL_NAME_BASE_SECONDARY, NotificationManagerCompat.IMPORTANCE_DEFAULT, NotificationCompat.PRIORITY_HIGH, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(false).setEnableLights(false).setShowBadge(false).build());
    }

    public Notification showMdmMessageNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.user.MDM_MESSAGE")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        // Advanced style
        // 장문 푸시 처리를 위해 BigTextStype 적용
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        // High importance with vibration and lights enabled, under MDM_NOTIFICATION_ID, so it
        // replaces any MDM status notification.
        return NotificationUtils.notify(context, MDM_NOTIFICATION_ID, "notification.user.MDM_MESSAGE", CHANNEL_NAME_MDM_MESSAGE, NotificationManagerCompat.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder, new NotificationUtils.NotificationOptions.Builder().setIconColor(context.getResources().getColor(android.R.color.darker_gray)).setEnableVibration(true).setEnableLights(true).setShowBadge(false).build());
    }

    /**
     * Uses the same channel id as showMdmMessageNotification but passes different options: no
     * vibration, no lights and a null sound. Its caller-supplied content intent runs on tap.
     */
    public Notification showSafeAreaNotification(String title, String message, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification.user.MDM_MESSAGE")
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        // Advanced style
        // 장문 푸시 처리를 위해 BigTextStyle 적용
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        // Public visibility here, unlike the secret visibility used elsewhere, so the content can
        // show on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return NotificationUtils.notify(context, MDM_NOTIFICATION_ID,
                "notification.user.MDM_MESSAGE", CHANNEL_NAME_MDM_MESSAGE,
                NotificationManagerCompat.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH, builder,
                new NotificationUtils.NotificationOptions.Builder()
                        .setIconColor(context.getResources().getColor(android.R.color.darker_gray))
                        .setEnableVibration(false).setEnableLights(false).setSound(null)
                        .setShowBadge(false).build());
    }

}
