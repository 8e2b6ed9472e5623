/*
 * Carries integration messages between parts of the app through LocalBroadcastManager. A sender
 * calls the static send with one of the action constants and a Serializable, which travels as the
 * "msg" extra. A receiving side builds the class with a ReceiverMessageListener, calls listen to
 * register one receiver for eight actions, and later calls destroy to unregister it. The receiver
 * casts the extra to the type that matches the action and calls the matching listener method on
 * the main thread, where LocalBroadcastManager delivers.
 */
package app.emergency.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.mqtt.ReceiverMessageListener;

import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import java.io.Serializable;

// Relays integration messages to a listener over local broadcasts
public class IntegrationBroadcaster {
    public static final String ACTION_RECEIVER_INTEGRATION_SAFE_RETURN_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_SAFE_RETURN_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_RELEASE_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_RELEASE_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_APPROVED_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_APPROVED_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_SYNC_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_SYNC_MESSAGE";

    public static final String ACTION_RECEIVER_INTEGRATION_DEVICE_STATUS_RESULT_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_DEVICE_STATUS_RESULT_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_DEVICE_LOCATION_ACCESS_RESULT_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_DEVICE_LOCATION_ACCESS_RESULT_MESSAGE";
    public static final String ACTION_RECEIVER_INTEGRATION_DEVICE_MDM_NOTIFY_MESSAGE = "com.lanravex.android.emergency.service.receiver.integration.ACTION_RECEIVER_INTEGRATION_DEVICE_MDM_NOTIFY_MESSAGE";

    private final Context context;
    private final ReceiverMessageListener listener;
    private BroadcastReceiver receiver;

    /**
     * Dispatches on the intent action; an action outside the eight handled ones falls through
     * every branch and is ignored.
     */
    private class MessageReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            try {
                // A null extra reaches the listener as null, since casting null succeeds.
                Serializable msg = intent.getSerializableExtra("msg");
                if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_SAFE_RETURN_MESSAGE)) {
                    ReceiverMessage.SafeReturnMessage m = (ReceiverMessage.SafeReturnMessage) msg;
                    IntegrationBroadcaster.this.listener.onSafeReturnMessage(m);
                } else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_MESSAGE)) {
                    ReceiverMessage.ShareLocationMessage m = (ReceiverMessage.ShareLocationMessage) msg;
                    IntegrationBroadcaster.this.listener.onShareLocationMessage(m);
                } else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE)) {
                    ReceiverMessage.EmergencyCallMessage m = (ReceiverMessage.EmergencyCallMessage) msg;
                    IntegrationBroadcaster.this.listener.onEmergencyCallMessage(m);
                } else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_RELEASE_MESSAGE)) {
                    ReceiverMessage.ReleaseMessage m = (ReceiverMessage.ReleaseMessage) msg;
                    IntegrationBroadcaster.this.listener.onReleaseMessage(m);
                } else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_APPROVED_MESSAGE)) {
                    ReceiverMessage.ApprovedMessage m = (ReceiverMessage.ApprovedMessage) msg;
                    IntegrationBroadcaster.this.listener.onApprovedMessage(m);
                }

                else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_DEVICE_STATUS_RESULT_MESSAGE)) {
                    DeviceStatusResultMessage m = (DeviceStatusResultMessage) msg;
                    IntegrationBroadcaster.this.listener.onDeviceStatusResultMessage(m);
                } else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_DEVICE_LOCATION_ACCESS_RESULT_MESSAGE)) {
                    LocationAccessResultMessage m = (LocationAccessResultMessage) msg;
                    IntegrationBroadcaster.this.listener.onDeviceLocationAccessResultMessage(m);
                } else if (intent.getAction().equals(ACTION_RECEIVER_INTEGRATION_DEVICE_MDM_NOTIFY_MESSAGE)) {
                    DeviceMdmNotifyMessage m = (DeviceMdmNotifyMessage) msg;
                    IntegrationBroadcaster.this.listener.onDeviceMdmNotifyMessage(m);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Callers must pair each action with the payload type the receiver casts for it, e.g. the
     * safe-return action with ReceiverMessage.SafeReturnMessage, or the receiving side drops it.
     * Delivery stays within this process.
     */
    public static void send(Context context, String action, Serializable msg) {
        Intent intent = new Intent(action);
        intent.putExtra("msg", msg);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unregisters the receiver from the latest listen call; before any listen it does nothing.
     */
    public void destroy() {
        if (this.receiver != null) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        }
    }

    /**
     * Each call registers a new receiver and replaces the stored one, so pair one listen with one
     * destroy.
     */
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECEIVER_INTEGRATION_SAFE_RETURN_MESSAGE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_SHARE_LOCATION_MESSAGE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_EMERGENCY_CALL_MESSAGE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_RELEASE_MESSAGE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_APPROVED_MESSAGE);

        filter.addAction(ACTION_RECEIVER_INTEGRATION_DEVICE_STATUS_RESULT_MESSAGE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_DEVICE_LOCATION_ACCESS_RESULT_MESSAGE);
        filter.addAction(ACTION_RECEIVER_INTEGRATION_DEVICE_MDM_NOTIFY_MESSAGE);

        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver = new MessageReceiver(), filter);
    }

    /**
     * Only stores its arguments; nothing is received until listen runs.
     */
    public IntegrationBroadcaster(Context context, ReceiverMessageListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
