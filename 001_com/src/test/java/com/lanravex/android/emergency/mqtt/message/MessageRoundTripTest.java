package com.lanravex.android.emergency.mqtt.message;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.Date;

import org.junit.Test;

/**
 * Messages go out as gson.toJson(message) (MqttClient.publish); the receiving client reads the DeviceMessage head
 * first (cmd, messageId for duplicate suppression) and then the class the cmd names.
 */
public class MessageRoundTripTest {

    private final Gson gson = new Gson();

    private <T extends DeviceMessage> T roundTrip(DeviceMessage sent, int cmd, Class<T> type) {
        String json = gson.toJson(sent);
        DeviceMessage head = gson.fromJson(json, DeviceMessage.class);
        assertEquals(cmd, head.getCmd());
        assertEquals(sent.getMessageId(), head.getMessageId());
        assertEquals(sent.getDeviceId(), head.getDeviceId());
        return gson.fromJson(json, type);
    }

    @Test
    public void chatAndLocationOnTheEmergencyCallChannel() {
        ChatMessage chat = new ChatMessage("receiver-1");
        chat.setName("Client");
        chat.setText("괜찮으세요?");
        chat.setDate(new Date(1700000000000L));
        ChatMessage chatBack = roundTrip(chat, 9, ChatMessage.class);
        assertEquals("Client", chatBack.getName());
        assertEquals("괜찮으세요?", chatBack.getText());
        assertEquals(chat.getDate(), chatBack.getDate());

        LocationAccessResultMessage location = new LocationAccessResultMessage(7, "device-1");
        location.setUid("uid-1");
        location.setLatitude(37.5665);
        location.setLongitude(126.978);
        location.setAddr("서울특별시 중구");
        location.setProvider(1);
        location.setResultCode(1);
        LocationAccessResultMessage locationBack = roundTrip(location, 7, LocationAccessResultMessage.class);
        assertEquals("uid-1", locationBack.getUid());
        assertEquals(37.5665, locationBack.getLatitude(), 0);
        assertEquals(126.978, locationBack.getLongitude(), 0);
        assertEquals("서울특별시 중구", locationBack.getAddr());
        assertEquals(1, locationBack.getProvider());
    }

    @Test
    public void newInstalledAppsAreToldApartByNotificationId() {
        DeviceMdmNotifyNewInstalledAppsMessage apps = new DeviceMdmNotifyNewInstalledAppsMessage("device-1");
        apps.setData("[{\"label\":\"지도\",\"packageName\":\"com.example.map\"}]");
        String json = gson.toJson(apps);

        DeviceMdmNotifyMessage notify = roundTrip(apps, 36, DeviceMdmNotifyMessage.class);
        assertEquals(DeviceMdmNotifyMessage.NOTIFICATION_ID_NEW_INSTALLED_APPS, notify.getNotificationId());
        assertEquals(apps.getData(), gson.fromJson(json, DeviceMdmNotifyNewInstalledAppsMessage.class).getData());
    }

    @Test
    public void serverMessagesReadByTheirFieldNames() {
        String broadcast = "{\"cmd\":13,\"messageId\":\"m1\",\"priority\":999,\"message\":\"점검 안내\"}";
        assertEquals(13, gson.fromJson(broadcast, DeviceMessage.class).getCmd());
        assertEquals(999, gson.fromJson(broadcast, BroadcastMessage.class).getPriority());
        assertEquals("점검 안내", gson.fromJson(broadcast, BroadcastMessage.class).getMessage());

        SelectedReceiverMessage selected = gson.fromJson("{\"cmd\":19,\"deviceId\":\"r-device\",\"certNumber\":\"1234\","
                + "\"lineNumber\":\"01012345678\",\"name\":\"엄마\",\"os\":\"Android\",\"model\":\"SM-G991N\"}", SelectedReceiverMessage.class);
        assertEquals("1234", selected.getCertNumber());
        assertEquals("01012345678", selected.getLineNumber());
        assertEquals("엄마", selected.getName());
        assertEquals("SM-G991N", selected.getModel());

        LiveOnPublishMessage live = gson.fromJson("{\"cmd\":14,\"uri\":\"rtmp://127.0.0.1/live/s1\",\"width\":640,\"height\":480}",
                LiveOnPublishMessage.class);
        assertEquals("rtmp://127.0.0.1/live/s1", live.getUri());
        assertEquals(640, live.getWidth());
        assertEquals(480, live.getHeight());

        assertEquals("uid-9", gson.fromJson("{\"cmd\":21,\"uid\":\"uid-9\"}", ForceStopEmergencyCallProcMessage.class).getUid());
    }
}
