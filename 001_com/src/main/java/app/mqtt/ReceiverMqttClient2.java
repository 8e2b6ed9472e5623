/*
 * Receives MQTT messages for a receiver device and hands them to a ReceiverMessageListener as
 * typed objects. Bytes payloads carry a JSON array and are parsed on a pooled background thread.
 * Each accepted element is then posted to reconnectHandler for delivery. JSON payloads are parsed
 * and delivered directly on the calling thread, routed by the numeric cmd of the DeviceMessage. In
 * both paths a message reaches the listener only if storeMessageId returns true for it.
 * subscribeTopics joins a shared topic and a topic built from the receiver group and the device's
 * publish id.
 */
package app.mqtt;

import android.content.Context;

import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyLocationMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyNewInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyStatusMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ServiceValidMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import app.util.DeviceSession;

public class ReceiverMqttClient2 extends MqttClient {

    /**
     * Receives every parsed message; the bytes path calls it from reconnectHandler, the JSON path
     * from the caller's thread.
     */
    private final ReceiverMessageListener listener;
    /**
     * Only used to build the per-receiver topic name in subscribeTopics.
     */
    private final String receiverGroup;

    /**
     * Cached pool: each bytes message becomes its own task, so two payloads arriving close
     * together may be parsed concurrently and finish in either order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ReceiverMqttClient2(Context context, ReceiverMessageListener listener, String receiverId, String receiverGroup) {
        super(context, receiverId);

        this.listener = listener;
        this.receiverGroup = receiverGroup;

        logger.debug(">>>>> not use this class anymore. use ReceiverIntegrationMessageToster instead.");
    }

    @Override
    protected void onBytesMessage(String topic, final int cmd, final String jsonArrayString) {
        logger.debug(">>>>>>>> ReceiverMqttClient onReceiveMessage2 "
                + " topic:" + topic
                + " cmd:" + cmd
                + " jsonArrayString:" + jsonArrayString);

        // Parsing runs off the caller's thread; only the listener calls are handed to
        // reconnectHandler, so a slow parse never blocks delivery of other messages through that
        // handler.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only commands 21001 and 21009 are handled for array payloads; any other cmd is
                // dropped without logging.
                switch (cmd) {
                    case 21001: {
                        ReceiverMessage.SafeReturnMessage[] messages =
                                gson.fromJson(jsonArrayString, ReceiverMessage.SafeReturnMessage[].class);

                        logger.debug("[safe_return_message] json array size >> " + messages.length);

                        // Each array element is filtered on its own, so in an array of three where
                        // one is rejected by storeMessageId, the other two are still delivered in
                        // array order.
                        for (final ReceiverMessage.SafeReturnMessage message : messages) {
                            if (storeMessageId(message)) {
                                // Posting per element means each listener call runs as a separate
                                // handler message rather than in the executor thread.
                                reconnectHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSafeReturnMessage(message);
                                    }
                                });
                            }
                        }

                        break;
                    }
                    case 21009: {
                        ReceiverMessage.ShareLocationMessage[] messages =
                                gson.fromJson(jsonArrayString, ReceiverMessage.ShareLocationMessage[].class);

                        logger.debug("[share_location_message] json array size >> " + messages.length);

                        for (final ReceiverMessage.ShareLocationMessage message : messages) {
                            if (storeMessageId(message)) {
                                reconnectHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onShareLocationMessage(message);
                                    }
                                });
                            }
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
        });

    }

    @Override
    protected void onJsonMessage(String topic, DeviceMessage deviceMessage, String jsonString) {
        // Filtering comes before logging, so rejected messages leave no trace in the debug log.
        if (!storeMessageId(deviceMessage)) {
            return;
        }
        logger.debug(">>>>>>>> ReceiverMqttClient onReceiveMessage topic:" + topic
                + " cmd:" + deviceMessage
                + " jsonString:" + jsonString);

        // The chain compares the same cmd repeatedly; a cmd with no matching branch is ignored
        // silently.
        if (deviceMessage.getCmd() == 21001) {
            ReceiverMessage.SafeReturnMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.SafeReturnMessage.class);
            listener.onSafeReturnMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21009) {
            ReceiverMessage.ShareLocationMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.ShareLocationMessage.class);
            listener.onShareLocationMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21002) {
            // Commands 21002 to 21006 and 21011 each parse into a different class but share the
            // single onEmergencyCallMessage callback, so the listener tells them apart by runtime
            // type.
            ReceiverMessage.EmergencyCallAlarmMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallAlarmMessage.class);
            listener.onEmergencyCallMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21003) {
            ReceiverMessage.EmergencyCallBeginMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallBeginMessage.class);
            listener.onEmergencyCallMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21004) {
            ReceiverMessage.EmergencyCallEndMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallEndMessage.class);
            listener.onEmergencyCallMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21006) {
            ReceiverMessage.EmergencyCallStreamingMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallStreamingMessage.class);
            listener.onEmergencyCallMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21005) {
            ReceiverMessage.EmergencyCallLocationMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallLocationMessage.class);
            listener.onEmergencyCallMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21011) {
            ReceiverMessage.EmergencyCallAutoRecordMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallAutoRecordMessage.class);
            listener.onEmergencyCallMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21007) {
            ReceiverMessage.ReleaseMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.ReleaseMessage.class);
            listener.onReleaseMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 21008) {
            ReceiverMessage.ApprovedMessage parsedMessage = gson.fromJson(jsonString, ReceiverMessage.ApprovedMessage.class);
            listener.onApprovedMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 17) {
            DeviceStatusResultMessage parsedMessage = gson.fromJson(jsonString, DeviceStatusResultMessage.class);
            listener.onDeviceStatusResultMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 13) {
            BroadcastMessage parsedMessage = gson.fromJson(jsonString, BroadcastMessage.class);
            listener.onBroadcastMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 24) { // command '장치에서 서버로부터 서비스 유효 통보'
            ServiceValidMessage parsedMessage = gson.fromJson(jsonString, ServiceValidMessage.class);
            listener.onServiceValidMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 29 || deviceMessage.getCmd() == 32) {
            LocationAccessResultMessage parsedMessage = gson.fromJson(jsonString, LocationAccessResultMessage.class);
            listener.onDeviceLocationAccessResultMessage(parsedMessage);
        } else if (deviceMessage.getCmd() == 36) {  // command '서버에서 장치로 MDM 상태 통지'
            // The JSON is parsed first as the base class only to read notificationId; for ids 1 to
            // 3 the same string is parsed a second time into the subclass that is delivered. For
            // example, notificationId 2 yields a DeviceMdmNotifyLocationMessage, while ids 4 to 8
            // deliver the base object itself. Any other id is dropped.
            DeviceMdmNotifyMessage dmnm = gson.fromJson(jsonString, DeviceMdmNotifyMessage.class);
            if (dmnm.getNotificationId() == 4
                    || dmnm.getNotificationId() == 5
                    || dmnm.getNotificationId() == 6
                    || dmnm.getNotificationId() == 7
                    || dmnm.getNotificationId() == 8) {
                listener.onDeviceMdmNotifyMessage(dmnm);
            } else if (dmnm.getNotificationId() == 1) { // 새로설치된 앱 통지
                DeviceMdmNotifyNewInstalledAppsMessage dmniam = gson.fromJson(jsonString, DeviceMdmNotifyNewInstalledAppsMessage.class);
                listener.onDeviceMdmNotifyMessage(dmniam);
            } else if (dmnm.getNotificationId() == 2) { // 기기가 요청한 위치 정보 반환
                DeviceMdmNotifyLocationMessage dmlm = gson.fromJson(jsonString, DeviceMdmNotifyLocationMessage.class);
                listener.onDeviceMdmNotifyMessage(dmlm);
            } else if (dmnm.getNotificationId() == 3) { // 기기가 요청한 상태정보 반환
                DeviceMdmNotifyStatusMessage dmstm = gson.fromJson(jsonString, DeviceMdmNotifyStatusMessage.class);
                listener.onDeviceMdmNotifyMessage(dmstm);
            }
        }
    }

    /**
     * Decides whether a message is passed on; both receive paths rely on it returning true.
     */
    @Override
    protected boolean storeMessageId(DeviceMessage deviceMessage) {
        // Cmd 1 skips the superclass check entirely, so it is accepted on every arrival regardless
        // of what the superclass would record.
        if (deviceMessage.getCmd() == 0x0001) {    // command 1 is always accepted
            return true;
        } else {
            return super.storeMessageId(deviceMessage);
        }
    }

    @Override
    protected void subscribeTopics() {
        try {
            // QoS 0 for the shared topic, so its messages may be lost; the per-receiver topic
            // below uses QoS 2 for exactly-once delivery.
            getConnection().getClient().subscribe("/device/common", 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Each subscribe requests a single topic, so index 0 is the only topic in the
                    // token.
                    logger.debug("subscribe success. " + asyncActionToken.getTopics()[0]);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.error("subscribe failure. " + asyncActionToken.getTopics()[0]);
                }
            });
            // The topic joins group and id with an underscore, for example group "g1" and id "abc"
            // give "/receiver/g1_abc".
            String deviceId = DeviceSession.getReceiverPublishId(getContext());
            getConnection().getClient().subscribe("/receiver/" + receiverGroup + "_" + deviceId, 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.debug("subscribe success. " + asyncActionToken.getTopics()[0]);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Failure is logged only; no retry is scheduled here.
                    logger.error("subscribe failure. " + asyncActionToken.getTopics()[0]);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
