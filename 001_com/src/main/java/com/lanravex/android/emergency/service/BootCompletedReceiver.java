/*
 * Starts the user main service when the device finishes booting, through
 * startUserServiceIfAllowed, which the package-replaced receiver also calls with bootCompleted
 * false. A boot start can be blocked by a developer-options preference pair. Otherwise the service
 * starts only when a service type is set and either a device id exists or the device is in
 * receiver mode. A boot start is marked on the intent with a "bootCompleted" extra.
 */
package com.lanravex.android.emergency.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.DeviceSession;
import app.util.PrefUtils;

import com.lanravex.android.emergency.activity.user.UserMainActivity;

import org.apache.log4j.Logger;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final Logger logger = Logger.getLogger(BootCompletedReceiver.class);

    // 개발자 옵션에서 부팅 시 시작이 꺼져 있으면 중단하고, 아니면 사용자 서비스를 시작한다.
    static void startUserServiceIfAllowed(Context context, boolean bootCompleted) {
        // bootCompletedEnable is read only while devOptEnable is true, and it can block only boot
        // starts; with developer options off, a boot start goes straight to the session checks.
        if (PrefUtils.get(context, 1).getBoolean("devOptEnable", false)) {
            boolean enabled = PrefUtils.get(context, 1).getBoolean("bootCompletedEnable", true);
            if (bootCompleted && !enabled) {
                logger.warn("stopped by boot completed enable dev opts.");
                return;
            }
        }
        // The do/while(false) body runs exactly once, and each return leaves it early without
        // starting anything.
        do {
            if (DeviceSession.isServiceTypeNone(context)) {
                return;
            }
            String deviceId = DeviceSession.getDeviceId(context);
            // 보호자만 로그인이면 앱의 시작처럼 사용자 서비스가 보호자 topic 을 받는다
            if (deviceId == null && !DeviceSession.isServiceTypeReceiver(context)) {
                return;
            }
            logger.info("start service = user");
            Intent intent = new Intent();
            if (bootCompleted) {
                intent.putExtra("bootCompleted", true);
            }
            UserMainActivity.startUserMainService(context, intent);
        } while (false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startUserServiceIfAllowed(context, true);
    }
}
