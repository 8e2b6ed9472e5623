package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.google.gson.JsonObject;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverSafeReturnFragment;
import com.lanravex.android.emergency.activity.friendalarm.LocationAlarmActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.server.EmergencyServer;

/**
 * C1, D7 (the guardian home's safe-return tab), E5 (a friend's shared location) and F3 on the guardian's side: kim's app in guardian mode, linked to lee's phone (lee's phone is the test's own
 * HTTP and MQTT calls); what the server or lee's phone sends reaches kim through the app's MQTT client, its user service
 * and the guardian service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class GuardianMessagesTest {
    private static final String LEE = "lee-phone";
    private EmergencyServer server;
    private Application app;
    private String leeToken;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().addUser("lee", "pw", "이서준");
        server.getApi().grantLicense("lee", "P1", "보호자 1명", 1, 1 << 20, 30);
        TestHost.signIn("kim", "secret");
        // kim turns guardian mode on: the app keeps the guardian session as UserMainActivity does with the reply
        JsonObject guardian = TestHost.extras(TestHost.call(server, "/device/user/integration/receiver.do",
                "deviceId", DeviceSession.getDeviceId(app), "token", DeviceSession.getDeviceToken(app)));
        DeviceSession.setReceiver(app, guardian.get("id").getAsString(), guardian.get("token").getAsString(), guardian.get("publishId").getAsString());

        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.startUserService();
        leeToken = TestHost.extras(TestHost.call(server, "/device/user/login.do", "linkType", "Z", "id", "lee", "password", "pw",
                "deviceId", LEE, "model", "Galaxy S24", "os", "Android")).get("token").getAsString();
        TestHost.linkGuardian(server, LEE, leeToken, DeviceSession.getReceiverId(app), DeviceSession.getReceiverToken(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void onBroadcast(String action, Consumer<Intent> then) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                then.accept(intent);
            }
        }, new IntentFilter(action));
    }

    /** Lee's phone publishes to kim's guardian topic, as it answers a location request. */
    private void publishAsLee(String... json) throws Exception {
        MqttAsyncClient lee = new MqttAsyncClient("tcp://127.0.0.1:" + server.getMqttPort(), LEE, new MemoryPersistence());
        lee.connect().waitForCompletion(5000);
        for (String each : json) {
            lee.publish("/receiver/" + DeviceSession.getReceiverId(app) + "_" + DeviceSession.getReceiverPublishId(app),
                    each.getBytes(StandardCharsets.UTF_8), 1, false).waitForCompletion(5000);
        }
        lee.disconnect();
    }

    @Test
    public void textReportAlarmKeepsTheReportsWords() throws Exception {
        TestHost.call(server, "/device/emergency/call.do", "deviceId", LEE, "token", leeToken, "callType", "M", "callMessage", "편의점 앞에서 누가 따라와요");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(nm).getNotification(ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID) != null));
        Notification shown = shadowOf(nm).getNotification(ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("편의점 앞에서 누가 따라와요"));
    }

    @Test
    public void duplicateGuardianMessageIsStoredOnce() throws Exception {
        List<String> stored = new ArrayList<>();
        onBroadcast("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE",
                i -> stored.add(((ReceiverMessage.EmergencyCallMessage) i.getSerializableExtra("message")).getUid()));
        String alarm = "{\"cmd\":21002,\"deviceId\":\"" + LEE + "\",\"messageId\":\"%s\",\"uid\":\"%s\",\"callType\":\"E\",\"timestamp\":1700000000000}";
        publishAsLee(String.format(alarm, "m1", "call-1"), String.format(alarm, "m1", "call-1"), String.format(alarm, "m2", "call-2"));
        assertTrue(TestHost.waitFor(() -> stored.contains("call-2")));
        assertEquals(List.of("call-1", "call-2"), stored);
    }

    @Test
    public void locationAnswerOpensTheLocationAlarm() throws Exception {
        // the start syncs kim's guardian list (lee's phone) as after each sign-in
        Robolectric.buildActivity(StartUpActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDevice(app, LEE) != null));
        publishAsLee("{\"cmd\":29,\"deviceId\":\"" + LEE + "\",\"messageId\":\"loc-1\",\"uid\":\"q1\",\"resultCode\":1,\"provider\":1,"
                + "\"latitude\":37.5665,\"longitude\":126.978,\"addr\":\"서울특별시 중구 세종대로 110\",\"timestamp\":1700000000000}");
        Intent[] started = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (started[0] = TestHost.nextStarted(LocationAlarmActivity.class)) != null));
        Intent popup = started[0];
        assertTrue(popup.getCharSequenceExtra("message").toString().contains("서울 중구 세종대로 110"));
        assertEquals(LEE, popup.getStringExtra("deviceId"));
        assertEquals("q1", ((LocationAccessResultMessage) popup.getSerializableExtra("msg")).getUid());
        assertNotNull(popup.getStringExtra("title"));
    }

    @Test
    public void sharedLocationNotifiesUntilDontShowThisTime() throws Exception {
        List<String> added = new ArrayList<>();
        onBroadcast("com.lanravex.android.emergency.ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA", i -> added.add(i.getAction()));
        String running = "{\"cmd\":21009,\"deviceId\":\"" + LEE + "\",\"messageId\":\"%s\",\"type\":2,\"sessionId\":\"walk-1\",\"provider\":1,"
                + "\"startTimestamp\":1700000000000,\"currentLocation\":{\"latitude\":37.5665,\"longitude\":126.978,\"address\":\"서울특별시 중구 세종대로 110\"}}";
        publishAsLee(String.format(running, "s1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(nm).getNotification(ReceiverMainService.SHARE_LOCATION_MESSAGE_NOTIFICATION_ID) != null));
        Notification shown = shadowOf(nm).getNotification(ReceiverMainService.SHARE_LOCATION_MESSAGE_NOTIFICATION_ID);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("세종대로 110"));
        // "don't show this time": the next position of the same walk is kept but not shown
        new PublicBroadcastToaster().onReceive(app, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        nm.cancelAll();
        publishAsLee(String.format(running, "s2"));
        assertTrue(TestHost.waitFor(() -> added.size() == 2));
        assertEquals(null, shadowOf(nm).getNotification(ReceiverMainService.SHARE_LOCATION_MESSAGE_NOTIFICATION_ID));
    }

    private static View tab(List<Fragment> fragments, Class<?> kind) {
        for (Fragment f : fragments) {
            View found = kind.isInstance(f) ? f.getView() : tab(f.getChildFragmentManager().getFragments(), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void guardianHomesSafeReturnTabListsTheWalk() throws Exception {
        Robolectric.buildActivity(StartUpActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDevice(app, LEE) != null));
        String walk = "{\"cmd\":21001,\"deviceId\":\"" + LEE + "\",\"messageId\":\"%s\",\"type\":%d,\"sessionId\":\"walk-1\",\"provider\":1,\"startTimestamp\":1700000000000,"
                + "\"startLocation\":{\"latitude\":37.5665,\"longitude\":126.978},\"currentLocation\":{\"latitude\":37.5665,\"longitude\":126.978},\"destLocation\":{\"latitude\":37.4979,\"longitude\":127.0276}}";
        publishAsLee(String.format(walk, "w1", 1), String.format(walk, "w2", 2));
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDeviceMessageSync(app, LEE, 1) != null));
        ReceiverMainActivity home = Robolectric.buildActivity(ReceiverMainActivity.class).setup().get();
        TestHost.waitFor(() -> tab(home.getSupportFragmentManager().getFragments(), ReceiverSafeReturnFragment.class) != null);
        ListView walks = tab(home.getSupportFragmentManager().getFragments(), ReceiverSafeReturnFragment.class).findViewById(ViewIds.listView);
        assertTrue(TestHost.waitFor(() -> walks.getCount() == 2));
    }
}
