package app.mqtt;

import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusResultMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ServiceValidMessage;

/**
 * Delegate / Observer pattern
 *
 */
public interface ReceiverMessageListener {

    /**
     * {@link ReceiverMessage.ShareLocationMessage}
     *
     * @param message
     */
    void onShareLocationMessage(ReceiverMessage.ShareLocationMessage message);

    /**
     * {@link LocationAccessResultMessage}
     *
     * @param message
     */
    void onDeviceLocationAccessResultMessage(LocationAccessResultMessage message);

    /**
     * {@link DeviceStatusResultMessage}
     *
     * @param message
     */
    void onDeviceStatusResultMessage(DeviceStatusResultMessage message);

    /**
     * {@link BroadcastMessage}
     * @param message
     */
    void onBroadcastMessage(BroadcastMessage message);

    /**
     * {@link ServiceValidMessage}
     * @param message
     */
    void onServiceValidMessage(ServiceValidMessage message);

    /**
     * {@link ReceiverMessage.EmergencyCallMessage}
     *
     * @param message
     */
    void onEmergencyCallMessage(ReceiverMessage.EmergencyCallMessage message);

    /**
     * {@link ReceiverMessage.SafeReturnMessage}
     *
     * @param message
     */
    void onSafeReturnMessage(ReceiverMessage.SafeReturnMessage message);

    /**
     * {@link ReceiverMessage.ReleaseMessage}
     *
     * @param message
     */
    void onReleaseMessage(ReceiverMessage.ReleaseMessage message);

    /**
     * {@link ReceiverMessage.ApprovedMessage}
     *
     * @param message
     */
    void onApprovedMessage(ReceiverMessage.ApprovedMessage message);

    /**
     * {@link DeviceMdmNotifyMessage}
     *
     * @param message
     */
    void onDeviceMdmNotifyMessage(DeviceMdmNotifyMessage message);

}
