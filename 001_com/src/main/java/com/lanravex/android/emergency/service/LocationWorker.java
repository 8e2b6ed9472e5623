/*
 * A WorkManager worker whose doWork writes a debug line and reports success. The constructor keeps
 * the context it is given.
 */
package com.lanravex.android.emergency.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.apache.log4j.Logger;

public class LocationWorker extends Worker {
    /**
     * The tag string equals this class's fully qualified name, so work enqueued with it can be
     * found or cancelled by that tag.
     */
    public static final String LOCATION_WORK_TAG = "com.lanravex.android.emergency.service.LocationWorker";
    protected final Logger logger = Logger.getLogger(LocationWorker.class);
    public String nextWorkTime;

    private final Context context;

    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.debug(">>>>>>>>>>>>>>>>>>>>> LocationWorker doWork ");

        // Result.failure() is returned only if something inside the try throws.
        try {
            return Result.success();
        } catch (Exception e) {
            logger.error(">>>>>>>>>>>>>>>>>>>>> LocationWorker doWork error :" + e);
            return Result.failure();
        }
    }
}
