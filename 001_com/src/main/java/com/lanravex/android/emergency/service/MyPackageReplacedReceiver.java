/*
 * Restarts the user service after the app package is replaced, by delegating to
 * BootCompletedReceiver.startUserServiceIfAllowed.
 */
package com.lanravex.android.emergency.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.log4j.Logger;

/**
 * 앱 업데이트 후 사용자 서비스를 다시 시작한다.
 */
public class MyPackageReplacedReceiver extends BroadcastReceiver {
    private final static Logger logger = Logger.getLogger(MyPackageReplacedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("replace package  >> start service.");
        // Passing false marks this as a non-boot start, so bootCompletedEnable cannot block it and
        // no bootCompleted extra is added.
        BootCompletedReceiver.startUserServiceIfAllowed(context, false);
    }
}
