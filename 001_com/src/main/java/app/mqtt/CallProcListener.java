package app.mqtt;

import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.ClientEndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.EmergencyCallProcHeartBeatMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LiveOnPublishMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;

/**
 * Delegate / Observer pattern
 *
 */
public interface CallProcListener {

    /**
     * {@link LiveOnPublishMessage}
     *
     * @param message
     */
    void onLiveOnPublishMessage(LiveOnPublishMessage message);

    /**
     * {@link LocationAccessResultMessage}
     *
     * @param message
     */
    void onLocationAccessResult(LocationAccessResultMessage message);

    /**
     * {@link EmergencyCallProcHeartBeatMessage}
     *
     * @param message
     */
    void onHeartBeatMessage(EmergencyCallProcHeartBeatMessage message);

    /**
     * {@link ForceStopEmergencyCallProcMessage}
     *
     * @param message
     */
    void onForceStopEmergencyCallProcMessage(ForceStopEmergencyCallProcMessage message);

    /**
     * {@link ClientEndEmergencyCallProcMessage}
     *
     * @param message
     */
    void onClientEndEmergencyCallProcMessage(ClientEndEmergencyCallProcMessage message);

    /**
     * {@link ChatMessage}
     * @param message
     */
    void onChatMessage(ChatMessage message);
}
