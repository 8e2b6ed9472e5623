/*
 * Registers and cancels WorkManager jobs by unique name, so repeated calls manage one job per name
 * instead of piling up copies. The ping job runs ServicePingWorker every 15 minutes on a connected
 * network, and the end methods cancel the ping and location jobs by name.
 */
package app.emergency.support;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lanravex.android.emergency.service.ServicePingWorker;
import com.lanravex.android.emergency.service.UserMainService;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class WorkScheduler {

    final static Logger LOG = Logger.getLogger(WorkScheduler.class);

    public static void startPeriodicWork(Context context) {
    }

    /**
     * Cancelling a name with no job does nothing, so this can run whether or not either job was
     * started.
     */
    public static void endAllWorker(Context context) {
        endPingWorker(context);
        endLocationWorker(context);
    }
    public static void endLocationWorker(Context context) {
        WorkManager
                .getInstance(context)
                .cancelUniqueWork("locationWorkRequest");
    }

    public static void endPingWorker(Context context) {
        WorkManager
                .getInstance(context)
                .cancelUniqueWork("ServicePingWorker");
    }

    public static void startPingWorker(Context context) {

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 15 minutes is the shortest period WorkManager allows; the first run waits one minute and
        // needs a connected network.
        PeriodicWorkRequest servicePingWorkRequest = new PeriodicWorkRequest.Builder(ServicePingWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build();

        // UPDATE keeps an existing job under this name and applies the new spec to it instead of
        // cancelling and re-enqueueing it.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("ServicePingWorker", ExistingPeriodicWorkPolicy.UPDATE, servicePingWorkRequest);

        LOG.debug(">>>>>>>>>>>>> PingWorker 작업 등록, 다음 실행시간 " + UserMainService.nextTime(context));
    }

}
