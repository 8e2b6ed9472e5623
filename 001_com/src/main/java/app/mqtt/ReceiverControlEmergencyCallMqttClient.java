/*
 * Receives emergency-call control messages for one user over MQTT and hands each one to a
 * CallProcListener. subscribeTopics subscribes to a single topic built from userId. The base
 * MqttClient then delivers JSON payloads to onJsonMessage, which filters them through
 * storeMessageId and, by cmd value, calls one listener callback per message type. Byte payloads
 * are only logged and dropped, and both fields are set once in the constructor.
 */
package app.mqtt;

import android.content.Context;

import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.ClientEndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.EmergencyCallProcHeartBeatMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LiveOnPublishMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;

import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverControlEmergencyCallMqttClient extends MqttClient {

    /**
     * Receives every decoded message and is used without a null check, so the constructor must be
     * given a non-null listener.
     */
    private final CallProcListener controlListener;

    /**
     * Suffix of the topic subscribed in subscribeTopics; for userId "u42" the topic is
     * "/device/emergency/call/u42".
     */
    private final String userId;

    public ReceiverControlEmergencyCallMqttClient(Context context, CallProcListener controlListener, String newClientId, String uId) {
        super(context, newClientId);
        this.controlListener = controlListener;
        this.userId = uId;

        logger.debug(">>>>>> ReceiverControlEmergencyCallMqttClient clientId: " + " " + newClientId + ", uId: " + uId);
    }

    /**
     * This client handles no byte-encoded commands, so each such payload is logged and discarded.
     */
    @Override
    protected void onBytesMessage(String topic, int cmd, String s) {
        logger.warn("not supported.");
    }

    @Override
    protected void onJsonMessage(String topic, DeviceMessage message, String jsonString) {
        logger.debug(">>>>>> ReceiverControlEmergencyCallMqttClient onReceiveMessage topic: " + topic + ", cmd: " + message + ", jsonString: " + jsonString);

        // Cmds 20 and 14 skip the storeMessageId check entirely, so they are always dispatched.
        if (message.getCmd() != 20 && message.getCmd() != 14) {

            // storeMessageId runs first for every other cmd, and a false result drops the message
            // only when clientId contains "_": with clientId "abc_1" this returns, while with
            // "abc" the message falls through and is still dispatched.
            if (!storeMessageId(message) && clientId.contains("_")) {
                logger.debug(">>>>>>>>>>>>>> validMessageStore  return " + message);
                return;
            }

            logger.debug(">>>>>>>>>>>>>> validMessageStore  not return " + message);
        }

        // Each cmd maps to one message class and one listener callback; cmd values not listed here
        // pass the check above and are then ignored.
        if (message.getCmd() == 9) {

            ChatMessage msg;

            // Gson is tried first; if it throws, the message is rebuilt field by field from a
            // JSONObject.
            try {
                msg = gson.fromJson(jsonString, ChatMessage.class);
            } catch (Exception ex) {
                msg = new ChatMessage();
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    try {
                        // An unparseable date is only logged, and the remaining fields are still
                        // read.
                        msg.setDate(new Date(jsonObject.getString("date")));
                    } catch (IllegalArgumentException e) {
                        logger.error(">>>>>>>>>>>>>>>>>>>>>>>>> parse date " + e);
                    }
                    // getString throws JSONException on a missing key, which ends the rebuild at
                    // that field: fields set before it stay and later ones, including cmd, stay
                    // unset.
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

            // The listener is called even when the fallback rebuild failed, so it may receive a
            // partly filled ChatMessage.
            controlListener.onChatMessage(msg);

        } else if (message.getCmd() == 14) {

            LiveOnPublishMessage msg = gson.fromJson(jsonString, LiveOnPublishMessage.class);
            controlListener.onLiveOnPublishMessage(msg);

        } else if (message.getCmd() == 7) {

            final LocationAccessResultMessage resultMsg = gson.fromJson(jsonString, LocationAccessResultMessage.class);
            logger.debug(">>>>>>>>>>>>>>>> LOCATION_ACCESS_RESULT " + resultMsg.toString());
            controlListener.onLocationAccessResult(resultMsg);

        } else if (message.getCmd() == 21) {

            final ForceStopEmergencyCallProcMessage msg = gson.fromJson(jsonString, ForceStopEmergencyCallProcMessage.class);
            controlListener.onForceStopEmergencyCallProcMessage(msg);

        } else if (message.getCmd() == 20) {

            EmergencyCallProcHeartBeatMessage msg = gson.fromJson(jsonString, EmergencyCallProcHeartBeatMessage.class);
            controlListener.onHeartBeatMessage(msg);

        } else if (message.getCmd() == 23) {

            final ClientEndEmergencyCallProcMessage msg = gson.fromJson(jsonString, ClientEndEmergencyCallProcMessage.class);
            controlListener.onClientEndEmergencyCallProcMessage(msg);
        }
    }

    @Override
    protected void subscribeTopics() {
        try {

            logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>> ReceiverControlEmergencyCallMqttClient subscribe");

            // QoS 0 with no user context, and the callbacks only log the outcome;
            // super.subscribeTopics is not called here, unlike ReceiverMqttClient.
            getConnection().getClient().subscribe("/device/emergency/call/" + this.userId, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.debug("ReceiverControlEmergencyCallMqttClient subscribe success. " + asyncActionToken.getTopics()[0]);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.error("ReceiverControlEmergencyCallMqttClient subscribe failure. " + asyncActionToken.getTopics()[0]);
                }
            });

        } catch (Exception ex) {
            // Any exception while requesting the subscription is printed and swallowed, so callers
            // get no signal that the topic is unsubscribed.
            ex.printStackTrace();
        }
    }
}
