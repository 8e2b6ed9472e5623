/*
 * Collects location-share messages handed in from any thread and, on a fixed schedule, sends the
 * pending batch as one local broadcast. The batch is serialized to a JSON array with Gson,
 * gzip-compressed, prefixed with a 4-byte big-endian command number, and attached to an Intent
 * with the configured action and receivers. The list is the shared state, guarded by its own
 * monitor wherever it is touched, and each flush clears it, so a message goes out in at most one
 * batch. start must run first because it creates the Gson instance and scheduler the flush needs;
 * stop cancels the schedule and runs one last flush if messages remain.
 */
package com.lanravex.android.emergency.mqtt.message;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import app.util.GzipUtils;

public class OrderedJsonMessageIntegrator {
    private static final Logger log = Logger.getLogger(OrderedJsonMessageIntegrator.class);

    private final long initialDelay;

    private final long period;

    private final TimeUnit timeUnit;

    private final int cmd;

    private final String action;

    private final String[] receivers;

    private final String deviceId;

    private final Context context;

    /**
     * Pending batch; the list object is also the lock shared by addMessage, removeMessage, the
     * flush and stop.
     */
    private final List<ReceiverMessage.ShareLocationMessage> list = new ArrayList<>();

    private ScheduledExecutorService service;

    /**
     * Set by the first start and never cleared, so any later start, even after stop, returns at
     * once.
     */
    private boolean initialize;

    private boolean stop;

    public OrderedJsonMessageIntegrator(Context context, long initialDelay, long period, TimeUnit timeUnit, String[] receivers, String deviceId, int cmd, String action) {
        this.context = context;
        this.initialDelay = initialDelay;
        this.period = period;
        this.timeUnit = timeUnit;
        this.receivers = receivers;
        this.deviceId = deviceId;
        this.cmd = cmd;
        this.action = action;
    }

    public void addMessage(ReceiverMessage.ShareLocationMessage message) {
        synchronized (list) {
            list.add(message);
        }
    }

    /**
     * List.remove matches by equals and drops only the first match; once a flush has cleared the
     * list the call has no effect.
     */
    public void removeMessage(ReceiverMessage.ShareLocationMessage message) {
        synchronized (list) {
            list.remove(message);
        }
    }

    /**
     * Assigned in start; the flush uses it without a null check, which holds because the flush is
     * only submitted once start has created the scheduler.
     */
    private Gson gson;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            log.debug("runnable ...... ");

            synchronized (list) {
                if (list.isEmpty()) {
                    log.debug("list is empty.");
                    return;
                }

                int size = list.size();
                String messageJson = gson.toJson(list);
                // Cleared right after serializing and still under the lock, so the batch is gone
                // even if compression below fails.
                list.clear();
                byte[] compress = GzipUtils.compress(messageJson);
                if (compress == null) {
                    log.error("compress data is null.");
                    return;
                }
                // payload: 4-byte command header followed by the compressed JSON
                ByteBuffer messageData = ByteBuffer.allocate(compress.length + 4).order(ByteOrder.BIG_ENDIAN);
                // Example: 100 compressed bytes give a 104-byte buffer, the command in bytes 0 to
                // 3 and the gzip data in 4 to 103; the buffer is exactly full, so array() below is
                // the whole payload.
                messageData.putInt(cmd);
                messageData.put(compress);
                log.debug("proc >>>>> [" + size + "] orgLength:" + messageJson.length() + " length:" + compress.length);
                Intent intent = new Intent(action);
                intent.putExtra("type", "payload");
                intent.putExtra("receivers", receivers);
                intent.putExtra("payload", messageData.array());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    };

    public void start() {
        if (initialize) {
            return;
        }

        initialize = true;
        gson = new Gson();
        service = Executors.newSingleThreadScheduledExecutor();
        // The single thread keeps flushes from overlapping; the first runs after initialDelay,
        // later ones every period, both in timeUnit.
        service.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit);

        log.debug("started.... ordered message integrator");
    }

    public void stop() {
        if (service != null) {
            log.debug("stopped.... ordered message integrator");
            // Cancels future flushes and interrupts one in progress; messages still queued are
            // handled just below.
            service.shutdownNow();

            synchronized (list) {
                if (!list.isEmpty()) {
                    log.debug("last message integrator.");
                    // Runs asynchronously, so stop returns before this last broadcast is sent; the
                    // flush can take the list lock only after this block releases it.
                    Executors.newSingleThreadExecutor().execute(runnable);
                }
            }
        }
    }

}
