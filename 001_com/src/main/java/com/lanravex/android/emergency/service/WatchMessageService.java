/*
 * Handles messages from a paired Wear OS watch through the Wearable message API. Nothing happens
 * unless the app config's WatchUseEnable feature bit is set. The two install-check paths are
 * handled first. After that, the main dispatch runs only when the watchServiceUse preference is
 * true, and it picks an action by the message path. The cancel path broadcasts the emergency-call
 * cancel locally. The call path starts an emergency call, either by a local broadcast or by
 * launching the start-up activity with playCall. A few other paths show toasts or send a status
 * broadcast.
 */
package com.lanravex.android.emergency.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.StringRes;
import app.util.BitUtils;
import app.util.DialogUtils;
import app.util.EventSender;
import app.util.PrefUtils;
import app.util.WakeLockUtils;

import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverEmergencyCallMessageDialogActivity;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

import org.apache.log4j.Logger;

public class WatchMessageService extends WearableListenerService {
    private static final Logger logger = Logger.getLogger(WatchMessageService.class);


    /**
     * Returns whether the front task's top activity matches clsName. It asks for at most two
     * running tasks, looks only at the first, and tests whether the given class name contains the
     * top activity's class name. With no tasks it returns false.
     */
    public boolean getTopActivity(Class<?> clsName) {

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(2);

        int size = tasks.size();

        boolean tf = false;

        if (size > 0) {

            ComponentName component = tasks.get(0).topActivity;

            tf = clsName.getName().contains(component.getClassName());

            logger.debug(">>>>>>>>>>>>> getTopActivity " + tf + ", ActivityName " + component.getClassName() + ", clsName " + clsName.getName());
        }
        return tf;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        EmergencyApplication application = (EmergencyApplication) getApplicationContext();

        // Tests the WatchUseEnable bit in the feature-flag mask; when the bit is clear, every
        // message is ignored, including the install checks.
        if (!BitUtils.bitwise(application.getConfig().getFeatureFlags(), FeatureFlags.FeatureFlag.WatchUseEnable)) {
            logger.debug(">>>>>>>>>>>>>>>>>>> WaatchUseEnable  setting Watch Disabled ");
            return;
        }

        //get message
        String msg = new String(messageEvent.getData());
        logger.debug(">>>>>>>>>>>>>>> phone onMessageReceived  " + messageEvent.getPath() + ", " + msg);

        if (messageEvent.getPath().equals("/emergency/returnCheckAppInstalled")) {
            logger.debug(">>>>>>>>>>>> phone returnCheckAppInstalled true");
            // Records that the watch reported its app as installed; this happens even when
            // watchServiceUse is false.
            PrefUtils.put(getApplicationContext(), "watchAppinstalled", true);
        } else if (messageEvent.getPath().equals("/emergency/checkAppInstalled")) {
            // 워치 설치 여부 확인 프로세스
            if (PrefUtils.get(application).getBoolean("watchServiceUse", false)) {
                // Replies to the watch's install check only if the user has turned the watch
                // service on.
                EventSender.sendData(getApplicationContext(), EventSender.EventType.ReturnCheckAppInstalled, "watchAppInstalled");
            }
        }

        // This is the gate for the main dispatch, and the install-check messages also reach it
        // after being handled above.
        if (PrefUtils.get(application).getBoolean("watchServiceUse", false)) {
            logger.debug(">>>>>>>>>>>>>>>>>>> Watch Service Use ");

            // A message on the default path is accepted and ends here with no action.
            if (messageEvent.getPath().equals(getString(StringRes.path_default_watch_message))) {
                return;
            } else {
                if (messageEvent.getPath().equals(getString(StringRes.path_cancle_watch_message))) {

                    // If the emergency-call dialog is on top, it is started again with the
                    // isWatchFromClose extra; NEW_TASK is needed to start an activity from a
                    // service context.
                    if (getTopActivity(ReceiverEmergencyCallMessageDialogActivity.class)) {
                        Intent intent = new Intent(getApplicationContext(), ReceiverEmergencyCallMessageDialogActivity.class);
                        intent.putExtra("isWatchFromClose", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    // The cancel broadcast is sent in every cancel case, whether or not the dialog
                    // is on top, under the private action name that local listeners register for.
                    Intent intent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_CANCEL"));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                } else if (messageEvent.getPath().equals(getString(StringRes.path_call_watch_message))) {

                    //긴급 알람 발신
                    if (getTopActivity(FriendAlarmMainActivity.class)) {
                        // With the friend-alarm screen on top, the call is requested through a
                        // local broadcast with callType "W" rather than by launching UI; this
                        // action is sent without the ".private" suffix.
                        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
                        intent.putExtra("callType", "W");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else {
                        // On API 30 (R) and above, the app is brought to the front instead of
                        // relying on a broadcast.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // 스크린 활성화
                            WakeLockUtils.createWakeUp(this, 805306394, "notification_receiver_emergency_call_message", 500L);

                            // A partial wake lock is created and released at once, right after the
                            // screen wake-up call.
                            WakeLockUtils.release(WakeLockUtils.createWakeUp(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK, "wakeup_safereturn_fragment"));

                            // Starts the configured start-up activity as a fresh launcher task,
                            // with CLEAR_TASK removing existing activities in that task, and
                            // passes playCall true with callType "W".
                            Intent intent = new Intent(getApplicationContext(), application.getConfig().getStartUpActivity());

                            intent.setAction(Intent.ACTION_MAIN);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);

                            intent.putExtra("playCall", true);
                            intent.putExtra("callType", "W");

                            getApplicationContext().startActivity(intent);

                            logger.error(">>>>>>>>>>>>>>>>> 앱 메인화면 실행 ");

                        } else {
                            logger.debug(">>>>>>>>>>>> 긴급알람 발신 sdk 30이하 ");

                            // Below API 30, the call uses the same unsuffixed local broadcast as
                            // the friend-alarm case.
                            Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
                            intent.putExtra("callType", "W");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }

                } else if (messageEvent.getPath().equals(getString(StringRes.path_end_watch_message))) {
                    // 처리하지 않음
                } else if (messageEvent.getPath().equals(getString(StringRes.path_connect_watch_message))) {
                    // 처리하지 않음
                } else if (messageEvent.getPath().equals(getString(StringRes.path_send_sms_watch_message))) {
                    logger.debug(">>>>>>>>>>>>>>>> SMS 정보 전송");

                } else if (messageEvent.getPath().equals("/emergency/connectWatch")) {
                    // The confirmation toast text is a fixed Korean string.
                    DialogUtils.showToast(getApplicationContext(), "워치와 연결설정이 되었습니다");

                } else if (messageEvent.getPath().equals("/emergency/returnResul")) {
                    // Shows the text sent by the watch as a toast, passing 0 as the extra
                    // argument.
                    DialogUtils.showToast(getApplicationContext(), msg, 0);


                } else if (messageEvent.getPath().equals("/emergency/checkStatus")) {
                    // LocalBroadcastManager delivers by matching the action against locally
                    // registered filters, so this unsuffixed ACTION_EMERGENCY_CALL_STATUS reaches
                    // listeners registered for exactly that name.
                    Intent intent = new Intent(this, PublicBroadcastToaster.class);
                    intent.setAction("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }
            }

        } else {
            // With the watch service off, every path except the install checks handled above is
            // ignored.
            logger.debug(">>>>>>>>>>>>>>>>>>> Watch Service Not Use ");
            return;
        }
    }
}
