/*
 * Receives messages for a receiver device and for an ongoing emergency call over one MQTT
 * connection and routes them to two listeners. subscribeTopics subscribes to the base topics and
 * then to a receiver topic built from DeviceSession values, recording it so unsubscribeReceiver
 * can remove it later. JSON payloads first go through the base handler; then messages on
 * "/receiver/" topics go to receiverListener and all others to emergencyCallListener, chosen by
 * cmd. Byte payloads carrying arrays are decoded on a worker pool and delivered element by element
 * through reconnectHandler.
 */
package app.mqtt;

import android.content.Context;

import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.ClientEndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyLocationMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyNewInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyStatusMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.EmergencyCallProcHeartBeatMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LiveOnPublishMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtils;
import app.util.DeviceSession;

public class ReceiverMqttClient extends MqttClient {

    /**
     * Cached pool so each byte payload is decoded off the calling thread; it is shut down in
     * destroy, after which execute rejects new tasks.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private final ReceiverMessageListener receiverListener;

    /**
     * Set only through setmergencyCallListener and used without a null check, so it must be set
     * before any non-receiver JSON message arrives.
     */
    private CallProcListener emergencyCallListener;

    /**
     * Raw list of topic strings filled by subscribeReceiver and emptied by unsubscribeReceiver;
     * entries are added before the broker confirms the subscription.
     */
    private final List subscribedTopics = new ArrayList();

    public ReceiverMqttClient(Context context, String clientId, EmergencyMessageListener emergencyListener, ReceiverMessageListener receiverListener) {
        // The emergency listener goes to the base class; receiverListener is kept here for
        // receiver-topic and byte messages.
        super(context, emergencyListener, clientId);

        this.receiverListener = receiverListener;
    }

    @Override
    protected void onBytesMessage(String topic, final int cmd, final String json) {

        // Decoding runs on the pool, and each listener call is then posted through
        // reconnectHandler instead of being made on the pool thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // Only 21001 and 21009 are handled and any other cmd is dropped; both carry a JSON
                // array whose elements are checked and delivered separately, so three elements
                // with one false storeMessageId result yield two callbacks.
                switch (cmd) {
                    case 21001:
                        ReceiverMessage.SafeReturnMessage[] safeReturnUAs = gson.fromJson(json, ReceiverMessage.SafeReturnMessage[].class);
                        logger.debug("[safe_return_message] json array size >> " + safeReturnUAs.length);

                        for (final ReceiverMessage.SafeReturnMessage safeReturnMessage : safeReturnUAs) {

                            // An element for which storeMessageId returns false is skipped without
                            // affecting the rest of the array.
                            if (storeMessageId(safeReturnMessage)) {
                                reconnectHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        receiverListener.onSafeReturnMessage(safeReturnMessage);
                                    }
                                });
                            }
                        }
                        break;
                    case 21009:
                        ReceiverMessage.ShareLocationMessage[] shareLocationMessageUAs = gson.fromJson(json, ReceiverMessage.ShareLocationMessage[].class);
                        logger.debug("[share_location_message] json array size >> " + shareLocationMessageUAs.length);
                        for (final ReceiverMessage.ShareLocationMessage shareLocationMessage : shareLocationMessageUAs) {
                            if (storeMessageId(shareLocationMessage)) {
                                reconnectHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        receiverListener.onShareLocationMessage(shareLocationMessage);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onJsonMessage(String topic, DeviceMessage message, String jsonString) {
        // The base handler sees every JSON message first; the routing below always runs after it
        // returns.
        super.onJsonMessage(topic, message, jsonString);

        // The topic prefix picks the listener: "/receiver/" topics go to receiverListener after
        // the storeMessageId check, and every other topic goes to emergencyCallListener with no
        // such check.
        if (topic.startsWith("/receiver/")) {

            logger.debug(">>>>>> IntegrationMqttClient onReceiveMessage topic: " + topic + ", cmd: " + message + ", jsonString: " + jsonString);
            // Unlike ReceiverControlEmergencyCallMqttClient, a false result here drops the message
            // with no clientId condition.
            if (!storeMessageId(message)) {
                return;
            }

            // Single-object forms of 21001 and 21009 are delivered directly on the calling thread,
            // unlike the array forms handled in onBytesMessage.
            if (message.getCmd() == 21001) {

                ReceiverMessage.SafeReturnMessage safeReturnMessage = gson.fromJson(jsonString, ReceiverMessage.SafeReturnMessage.class);
                receiverListener.onSafeReturnMessage(safeReturnMessage);

                logger.debug(">>>>>> IntegrationMqttClient SAFE_RETURN_MESSAGE " + safeReturnMessage.toString());

            } else if (message.getCmd() == 21009) {

                ReceiverMessage.ShareLocationMessage shareLocationMessage = gson.fromJson(jsonString, ReceiverMessage.ShareLocationMessage.class);
                receiverListener.onShareLocationMessage(shareLocationMessage);

            } else if (message.getCmd() == 21002) {

                ReceiverMessage.EmergencyCallAlarmMessage msg = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallAlarmMessage.class);
                // callTime is computed only for the log line; the listener receives the parsed
                // message unchanged.
                String callTime = DateUtils.getDateTime(2, 2, new Date(msg.getTimestamp()));
                logger.debug(">>>>>>>>> EMERGENCY_CALL_ALARM_MESSAGE time: " + callTime + ", msg : " + msg);
                receiverListener.onEmergencyCallMessage(msg);

            } else if (message.getCmd() == 21003) {

                // 21003, 21004, 21005, 21006 and 21011 each parse into their own class but share
                // onEmergencyCallMessage, so the listener receives them distinguished only by
                // runtime type.
                ReceiverMessage.EmergencyCallBeginMessage msg = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallBeginMessage.class);
                receiverListener.onEmergencyCallMessage(msg);

            } else if (message.getCmd() == 21004) {

                ReceiverMessage.EmergencyCallEndMessage msg = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallEndMessage.class);
                receiverListener.onEmergencyCallMessage(msg);

            } else if (message.getCmd() == 21006) {

                ReceiverMessage.EmergencyCallStreamingMessage msg = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallStreamingMessage.class);
                receiverListener.onEmergencyCallMessage(msg);

            } else if (message.getCmd() == 21005) {

                ReceiverMessage.EmergencyCallLocationMessage msg = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallLocationMessage.class);
                receiverListener.onEmergencyCallMessage(msg);

            } else if (message.getCmd() == 21011) {

                ReceiverMessage.EmergencyCallAutoRecordMessage msg = gson.fromJson(jsonString, ReceiverMessage.EmergencyCallAutoRecordMessage.class);
                receiverListener.onEmergencyCallMessage(msg);

            } else if (message.getCmd() == 21007) {

                ReceiverMessage.ReleaseMessage msg = gson.fromJson(jsonString, ReceiverMessage.ReleaseMessage.class);
                receiverListener.onReleaseMessage(msg);

            } else if (message.getCmd() == 21008) {

                ReceiverMessage.ApprovedMessage msg = gson.fromJson(jsonString, ReceiverMessage.ApprovedMessage.class);
                receiverListener.onApprovedMessage(msg);

            } else if (message.getCmd() == 17) {

                DeviceStatusResultMessage msg = gson.fromJson(jsonString, DeviceStatusResultMessage.class);
                receiverListener.onDeviceStatusResultMessage(msg);

            } else if (message.getCmd() == 13 || message.getCmd() == 24) {

                // these commands are ignored on the receiver topic

            } else if (message.getCmd() == 29 || message.getCmd() == 32) {

                // Cmds 29 and 32 both parse to the same class and go to the same callback.
                LocationAccessResultMessage msg = gson.fromJson(jsonString, LocationAccessResultMessage.class);
                receiverListener.onDeviceLocationAccessResultMessage(msg);

            } else if (message.getCmd() == 36) {

                // Parsed first as the base notify class only to read the notification id; ids 1 to
                // 3 are then parsed a second time from the same string into a subtype.
                DeviceMdmNotifyMessage siMsg = gson.fromJson(jsonString, DeviceMdmNotifyMessage.class);

                if (siMsg.getNotificationId() == 4
                        || siMsg.getNotificationId() == 5
                        || siMsg.getNotificationId() == 6
                        || siMsg.getNotificationId() == 7
                        || siMsg.getNotificationId() == 8) {

                    // Ids 4 to 8 pass this base-class object itself; an id outside 1 to 8 is
                    // dropped without a log.
                    receiverListener.onDeviceMdmNotifyMessage(siMsg);

                } else if (siMsg.getNotificationId() == 1) {

                    // For notificationId 1 the JSON is read twice: once above as the base class,
                    // once here as the new-installed-apps subtype.
                    DeviceMdmNotifyNewInstalledAppsMessage siNewInstalledAppsMsg = gson.fromJson(jsonString, DeviceMdmNotifyNewInstalledAppsMessage.class);
                    receiverListener.onDeviceMdmNotifyMessage(siNewInstalledAppsMsg);

                } else if (siMsg.getNotificationId() == 2) {

                    DeviceMdmNotifyLocationMessage siLocationMsg = gson.fromJson(jsonString, DeviceMdmNotifyLocationMessage.class);
                    receiverListener.onDeviceMdmNotifyMessage(siLocationMsg);

                } else if (siMsg.getNotificationId() == 3) {

                    DeviceMdmNotifyStatusMessage siDeviceStatusMsg = gson.fromJson(jsonString, DeviceMdmNotifyStatusMessage.class);
                    receiverListener.onDeviceMdmNotifyMessage(siDeviceStatusMsg);
                }
            }

        } else {

            // Non-receiver commands follow the same cmd dispatch as
            // ReceiverControlEmergencyCallMqttClient, including the chat fallback parse, but
            // without its storeMessageId filter.
            if (message.getCmd() == 9) {

                ChatMessage msg;
                try {
                    msg = gson.fromJson(jsonString, ChatMessage.class);
                } catch (Exception ex) {
                    // Fallback rebuild: a bad date is only logged, and a missing key stops the
                    // rebuild at that field, so a partly filled message can still reach the
                    // listener.
                    msg = new ChatMessage();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        try {
                            msg.setDate(new Date(jsonObject.getString("date")));
                        } catch (IllegalArgumentException e) {
                            logger.error(">>>>>>>>>>>>>>>>>>>>>>>>> parse date " + e);
                        }
                        msg.setText(jsonObject.getString("text"));
                        msg.setName(jsonObject.getString("name"));
                        msg.setDeviceId(jsonObject.getString("deviceId"));
                        msg.setMessageId(jsonObject.getString("messageId"));
                        msg.setCmd(9);
                        logger.error(">>>>>>>>>>>>>>>>>>>>>>>>> parse json " + jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    logger.error(">>>>>>>>>>>>>>>>>>>>>>>>> error msg " + msg);
                }

                emergencyCallListener.onChatMessage(msg);

            } else if (message.getCmd() == 14) {

                LiveOnPublishMessage msg = gson.fromJson(jsonString, LiveOnPublishMessage.class);
                emergencyCallListener.onLiveOnPublishMessage(msg);

            } else if (message.getCmd() == 7) {

                final LocationAccessResultMessage msg = gson.fromJson(jsonString, LocationAccessResultMessage.class);
                emergencyCallListener.onLocationAccessResult(msg);

            } else if (message.getCmd() == 21) {

                final ForceStopEmergencyCallProcMessage msg = gson.fromJson(jsonString, ForceStopEmergencyCallProcMessage.class);
                emergencyCallListener.onForceStopEmergencyCallProcMessage(msg);

            } else if (message.getCmd() == 20) {

                EmergencyCallProcHeartBeatMessage msg = gson.fromJson(jsonString, EmergencyCallProcHeartBeatMessage.class);
                emergencyCallListener.onHeartBeatMessage(msg);

            } else if (message.getCmd() == 23) {

                final ClientEndEmergencyCallProcMessage msg = gson.fromJson(jsonString, ClientEndEmergencyCallProcMessage.class);
                emergencyCallListener.onClientEndEmergencyCallProcMessage(msg);
            }
        }
    }

    @Override
    public void destroy() {
        // Base cleanup runs before the pool stops; shutdownNow discards queued payloads and
        // interrupts running ones, so their posts may never happen.
        super.destroy();

        executorService.shutdownNow();
    }

    @Override
    protected void subscribeTopics() {
        // Base topics are subscribed first, then the receiver topic; each call adds another entry
        // to subscribedTopics.
        super.subscribeTopics();

        subscribeReceiver();
    }

    /**
     * Can be replaced at any time; the current value is read on each non-receiver JSON message.
     */
    public void setmergencyCallListener(CallProcListener emergencyCallListener) {
        this.emergencyCallListener = emergencyCallListener;
    }

    public void subscribeReceiver() {

        try {
            // A null receiver id skips subscribing and only logs a warning.
            final String subTopic = DeviceSession.getReceiverId(getContext());
            if (subTopic != null) {
                // The topic joins both ids: receiver id "r1" with publish id "p9" gives
                // "/receiver/r1_p9".
                final String topic = "/receiver/" + subTopic + "_" + DeviceSession.getReceiverPublishId(getContext());
                // Recorded before the subscribe call, so a topic whose subscription fails or
                // throws is still unsubscribed later; repeated calls append duplicates, each
                // unsubscribed once.
                subscribedTopics.add(topic);
                // QoS 2, against QoS 0 in ReceiverControlEmergencyCallMqttClient; the callbacks
                // only log the outcome.
                getConnection().getClient().subscribe(topic, 2, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        logger.debug("subscribe success. " + asyncActionToken.getTopics()[0]);

                        logger.info("subscribe success. -> receiver");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        logger.error("subscribe failure. " + asyncActionToken.getTopics()[0]);
                    }
                });

            } else {
                logger.warn("receiver id is null.");
            }

        } catch (Exception ex) {
            // Exceptions are printed and swallowed, so callers get no failure signal.
            ex.printStackTrace();
        }
    }

    public void unsubscribeReceiver() {
        // Entries come out of the raw list as Object and are cast back to String; unsubscribe runs
        // once per entry, then the list is cleared so the next subscribeReceiver starts from an
        // empty list.
        for (Object obj : subscribedTopics) {
            String topic = (String) obj;
            unsubscribe(topic);
        }
        subscribedTopics.clear();
    }
}
