/*
 * A WorkManager worker that, on each run, starts the user main service and then passes
 * AlarmUtils.start an ACTION_PING broadcast aimed at PublicBroadcastToaster with a 5000 ms
 * argument. PublicBroadcastToaster re-sends that ping locally as the private ping action. Any
 * exception in this sequence is logged, and the run is reported as failed.
 */
package com.lanravex.android.emergency.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.AlarmUtils;

import com.lanravex.android.emergency.activity.StartUpActivity;

import org.apache.log4j.Logger;

public class ServicePingWorker extends Worker {
    public static final String LOCATION_WORK_TAG = "com.lanravex.android.emergency.service.LocationWorker";
    protected final Logger logger = Logger.getLogger(ServicePingWorker.class);
    public String nextWorkTime;

    private final Context context;

    public ServicePingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.debug(">>>>>>>>>>>>>>>>>>>>> PingWorker doWork ");
        try {
            schedulePing();
            return Result.success();
        } catch (Exception e) {
            logger.error(">>>>>>>>>>>>>>>>>>>>> PingWorker doWork error :" + e);
            return Result.failure();
        }
    }

    private void schedulePing() {
        // The service start happens before the alarm is set, so an exception here means no alarm
        // is set on this run.
        StartUpActivity.startUserMainService(context, new Intent());

        Intent intent = new Intent(context, PublicBroadcastToaster.class);
        intent.setAction("com.lanravex.android.emergency.service.ACTION_PING");

        // The request code is the Ping ordinal, so every run refers to the same PendingIntent, and
        // FLAG_UPDATE_CURRENT updates it instead of adding another; FLAG_IMMUTABLE stops the
        // receiving side from changing it. The explicit component delivers the public action
        // straight to PublicBroadcastToaster.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            UserMainService.AlarmType.Ping.ordinal(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 5 * 1000L gives 5000 ms, and the long literal keeps the product in long arithmetic.
        AlarmUtils.start(context, 5 * 1000L, pendingIntent);
    }
}
