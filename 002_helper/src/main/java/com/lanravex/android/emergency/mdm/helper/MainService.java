package com.lanravex.android.emergency.mdm.helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MainService extends Service {
    private static final String TAG = MainService.class.getSimpleName();

    private BasePackageMonitorReceiver basePackageMonitor;

    public static void start(Context context) {
        context.startService(new Intent(context, MainService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EmergencyLog.debug(TAG, "onCreate()");

        // 다른 패키지의 설치/변경은 manifest receiver 로 오지 않으므로 여기서 직접 감시
        basePackageMonitor = new BasePackageMonitorReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(basePackageMonitor, filter);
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
