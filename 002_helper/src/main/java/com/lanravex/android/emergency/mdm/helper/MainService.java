package com.lanravex.android.emergency.mdm.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

public class MainService extends Service {
    private static final String TAG = MainService.class.getSimpleName();
    private static final String CHANNEL_ID = "notification.helper.MAIN";
    private static final int NOTIFICATION_ID = 1;

    private BasePackageMonitorReceiver basePackageMonitor;

    public static void start(Context context) {
        context.startService(new Intent(context, MainService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EmergencyLog.debug(TAG, "onCreate()");
        startForeground(NOTIFICATION_ID, createNotification());

        // 다른 패키지의 설치/변경은 manifest receiver 로 오지 않으므로 여기서 직접 감시
        basePackageMonitor = new BasePackageMonitorReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(basePackageMonitor, filter);
    }

    // 백그라운드에서 멈추지 않도록 포그라운드로 돈다 (알림 채널은 API 26 부터)
    private Notification createNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
        }
        return builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(basePackageMonitor);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
