/*
 * Declares the callbacks an implementer receives for incoming emergency-service messages, one
 * method per message kind, each taking the already-parsed message object. The interface holds no
 * state and fixes no call order; which method runs, and on which thread, is decided by the code
 * that dispatches to it. Three safe-area callbacks share the CheckSafeAreaResult type from
 * SafeAreaMapActivity instead of a dedicated message class. For them, the method invoked, not the
 * argument type, tells check, download and check-result apart. Several signatures also appear in
 * the other listener interfaces of this package, which matters when one class implements more than
 * one of them.
 */
package app.mqtt;

import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;
import com.lanravex.android.emergency.mqtt.message.BeginEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.lanravex.android.emergency.mqtt.message.BroadcastMessage;
import com.lanravex.android.emergency.mqtt.message.ChangeCameraParametersMessage;
import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmExecuteMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceStatusMessage;
import com.lanravex.android.emergency.mqtt.message.EndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverDeviceLocationAccessMessage;
import com.lanravex.android.emergency.mqtt.message.ReqDeviceMdmSyncInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.ReqDeviceMdmSyncPolicyMessage;
import com.lanravex.android.emergency.mqtt.message.SelectedReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ServiceValidMessage;
import com.lanravex.android.emergency.mqtt.message.ShakenResultMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.lanravex.android.emergency.mqtt.message.StopLiveStreamingMessage;

/**
 * Delegate / Observer pattern
 *
 */
public interface EmergencyMessageListener {

    /**
     * {@link LocationAccessMessage}
     *
     * @param message
     */
    public void onLocationAccess(LocationAccessMessage message);

    /**
     * {@link BroadcastMessage}
     *
     * @param message
     */
    public void onBroadcastMessage(BroadcastMessage message);

    /**
     * {@link SelectedReceiverMessage}
     *
     * @param message
     */
    public void onSelectedReceiverMessage(SelectedReceiverMessage message);

    /**
     * {@link ReceiverDeviceLocationAccessMessage}
     *
     * @param message
     */
    public void onReceiverDeviceLocationAccessMessage(ReceiverDeviceLocationAccessMessage message);

    /**
     * {@link BeginEmergencyCallProcMessage}
     *
     * @param message
     */
    public void onBeginEmergencyCallProc(BeginEmergencyCallProcMessage message);

    /**
     * {@link ForceStopEmergencyCallProcMessage}
     *
     * @param message
     */
    public void onForceStopEmergencyCallProcMessage(ForceStopEmergencyCallProcMessage message);

    /**
     * {@link EndEmergencyCallProcMessage}
     *
     * @param message
     */
    public void onEndEmergencyCallProc(EndEmergencyCallProcMessage message);

    /**
     * {@link DeviceStatusMessage}
     *
     * @param message
     */
    public void onDeviceStatusMessage(DeviceStatusMessage message);

    /**
     * {@link ServiceValidMessage}
     *
     * @param message
     */
    public void onServiceValidMessage(ServiceValidMessage message);

    /**
     * {@link BeginLiveStreamingMessage}
     *
     * @param message
     */
    public void onBeginLiveStreaming(BeginLiveStreamingMessage message);

    /**
     * {@link StopLiveStreamingMessage}
     *
     * @param message
     */
    public void onStopLiveStreaming(StopLiveStreamingMessage message);

    /**
     * CallProcListener declares this same signature, and it also shares
     * onForceStopEmergencyCallProcMessage with this interface. A class implementing both
     * interfaces therefore has one method serving both roles and cannot tell from the call alone
     * which role delivered the message. The same holds for onBroadcastMessage and
     * onServiceValidMessage, which match ReceiverMessageListener.
     */
    public void onChatMessage(ChatMessage message);

    /**
     * {@link DeviceMdmExecuteMessage}
     *
     * @param message
     */
    void onDeviceMdmExecuteMessage(DeviceMdmExecuteMessage message);

    /**
     * {@link ReqDeviceMdmSyncPolicyMessage}
     *
     * @param message
     */
    void onReqDeviceMdmSyncPolicyMessage(ReqDeviceMdmSyncPolicyMessage message);

    /**
     * {@link ReqDeviceMdmSyncInstalledAppsMessage}
     *
     * @param message
     */
    void onReqDeviceMdmSyncInstalledAppsMessage(ReqDeviceMdmSyncInstalledAppsMessage message);

    /**
     * {@link ChangeCameraParametersMessage}
     * @param message
     */
    void onChangeCameraParameters(ChangeCameraParametersMessage message);

    /**
     * safe area check
     * @param message
     */
    void onSafeAreaCheckMessage(SafeAreaMapActivity.CheckSafeAreaResult message);

    /**
     * safe area download
     * @param message
     */
    void onSafeAreaDownloadMessage(SafeAreaMapActivity.CheckSafeAreaResult message);

    /**
     * safe area check result
     * @param message
     */
    void onSafeAreaCheckResuleMessage(SafeAreaMapActivity.CheckSafeAreaResult message);

    /**
     * {@link ShareLocationSyncMessage}
     *
     * @param message
     */
    void onShareLocationSyncMessage(ShareLocationSyncMessage message);
    /**
     * {@link ShakenResultMessage}
     *
     * @param message
     */
    public void onShakenResultMessage(ShakenResultMessage message);
}
