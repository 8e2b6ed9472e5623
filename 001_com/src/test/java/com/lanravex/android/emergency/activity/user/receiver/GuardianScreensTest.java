package com.lanravex.android.emergency.activity.user.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.service.ReceiverMainService;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import com.lanravex.android.emergency.service.UserMainService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.EmergencyServer;

/** With a guardian signed in: R1 the guardian's main screen (default build), D5 its home syncing the linked phones, C1/C2 the SOS and text-report popups on the server's 21002 (their lines, the close), C2/C6 the stream popup (21006), C4 its connect taking control from the home's panel and the panel's close ending it, C6 the live-stream viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class GuardianScreensTest {
    private EmergencyServer server;
    private final List<Integer> kimGot = new CopyOnWriteArrayList<>();
    private MqttClient kimPhone;
    private ActivityController<ReceiverEmergencyCallMessageDialogActivity> popup;
    private ActivityController<FriendAlarmMainActivity> home;
    private ServiceController<ReceiverMainService> receiverService;
    private UserMainService userService;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.call(server, "/device/receiver/register.do", "id", "lee", "password", "secret", "name", "이서준");
        TestHost.signInGuardian("lee", "secret");
    }

    @After
    public void tearDown() throws Exception {
        if (home != null) {
            home.destroy();
        }
        if (kimPhone != null) {
            kimPhone.disconnect();
            receiverService.destroy();
            userService.onDestroy();
        }
        server.stop();
    }

    @Test
    public void guardianMainScreenOpensWithItsMenu() {
        ReceiverMainActivity main = Robolectric.buildActivity(ReceiverMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) main.findViewById(ViewIds.toolbar)).getMenu();
        assertNotNull(menu.findItem(ViewIds.emergencyCallConnecteAction));
        assertFalse(main.isFinishing());
    }

    /** kim's phone (the test's own calls) linked to lee; lee's home opened, which syncs lee's list of phones (D5); kim's token. */
    private String linkKimAndOpenHome() throws Exception {
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "p1", "1인", 1, 1 << 20, 30);
        String token = TestHost.extras(TestHost.call(server, "/device/user/login.do", "linkType", "Z", "id", "kim", "password", "secret",
                "deviceId", "dev-kim", "model", "Pixel", "os", "Android")).get("token").getAsString();
        TestHost.linkGuardian(server, "dev-kim", token, "lee", DeviceSession.getReceiverToken(RuntimeEnvironment.getApplication()));
        Robolectric.buildActivity(ReceiverMainActivity.class).setup();
        TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDevice(RuntimeEnvironment.getApplication(), "dev-kim") != null);
        return token;
    }

    @Test
    public void guardianHomeSyncsTheLinkedPhone() throws Exception {
        linkKimAndOpenHome();
        assertEquals("김민지", EmergencyDatabaseDao.getReceiverDevice(RuntimeEnvironment.getApplication(), "dev-kim").getName());
        // its three tabs loaded, the loading spinner (a full-window dialog that takes every touch) is gone
        assertTrue(TestHost.waitFor(() -> !TestHost.loadingShown()));
    }

    private Dialog sosPopup() throws Exception {
        return sosPopup("P", "");
    }

    /** lee's services running, kim's SOS (or text report, callType M): the popup the guardian service opens. */
    private Dialog sosPopup(String callType, String words) throws Exception {
        String token = linkKimAndOpenHome();
        receiverService = Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        userService = TestHost.startUserService();
        kimPhone = TestHost.broker("dev-kim-phone");
        kimPhone.subscribe("/device/p/inbound/dev-kim", 1, (topic, m) -> kimGot.add(JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject().get("cmd").getAsInt()));

        uid = TestHost.extras(TestHost.call(server, "/device/emergency/call.do", "deviceId", "dev-kim", "token", token, "callType", callType, "callMessage", words)).get("uid").getAsString();
        return nextPopup();
    }

    private Dialog nextPopup() {
        AtomicReference<Intent> popup = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> popup.updateAndGet(i -> i != null ? i : TestHost.nextStarted(ReceiverEmergencyCallMessageDialogActivity.class)) != null));
        assertNotNull(shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID));
        this.popup = Robolectric.buildActivity(ReceiverEmergencyCallMessageDialogActivity.class, popup.get()).setup();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void sosPopupOpensWithItsLines() throws Exception {
        Dialog dialog = sosPopup();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(ViewIds.dialog_user)).getText().toString().endsWith("님의 긴급알림"));
        assertEquals("긴급알림이 발생했습니다.", ((TextView) dialog.findViewById(ViewIds.dialog_message)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(ViewIds.dialog_time)).getText().toString().isEmpty());
    }

    @Test
    public void textReportPopupShowsTheWords() throws Exception {
        Dialog dialog = sosPopup("M", "편의점 앞에서 누가 따라와요");
        assertEquals("편의점 앞에서 누가 따라와요", ((TextView) dialog.findViewById(ViewIds.dialog_message)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(ViewIds.dialog_time)).getText().toString().isEmpty());
    }

    @Test
    public void streamPopupShowsTheUserAndTime() throws Exception {
        sosPopup();
        // lee takes control and asks for kim's live video: the server tells lee's app the stream came (21006)
        String leeToken = DeviceSession.getReceiverToken(RuntimeEnvironment.getApplication());
        TestHost.call(server, "/manager/emergency/call/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", "dev-kim");
        TestHost.call(server, "/manager/client/live/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", "dev-kim");
        Dialog dialog = nextPopup();
        assertTrue(((TextView) dialog.findViewById(ViewIds.dialog_user)).getText().toString().startsWith("김민지"));
        assertFalse(((TextView) dialog.findViewById(ViewIds.dialog_time)).getText().toString().isEmpty());
    }

    @Test
    public void popupsCloseTakesTheAlarmAway() throws Exception {
        sosPopup().findViewById(ViewIds.dialog_disconnect).performClick();
        ShadowLooper.idleMainLooper();
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notices).getNotification(ReceiverMainService.EMERGENCY_CALL_MESSAGE_NOTIFICATION_ID));
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void popupsConnectTakesControlFromTheHomeWhosePanelEndsIt() throws Exception {
        sosPopup().findViewById(ViewIds.dialog_connect).performClick();
        home = Robolectric.buildActivity(FriendAlarmMainActivity.class, TestHost.nextStarted(FriendAlarmMainActivity.class)).setup();
        // the home's control panel asks the server to begin control: kim's phone hears it (10)
        assertTrue(TestHost.waitFor(() -> kimGot.contains(10)));

        // the panel's close, confirmed: control ends (11 to kim's phone) and the panel goes
        home.get().findViewById(ViewIds.contral_close).performClick();
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(() -> kimGot.contains(11)));
        assertFalse(FriendAlarmMainActivity.isEmergencyControllMode);
        assertEquals(View.GONE, home.get().findViewById(R.id.friendAlarmCallView).getVisibility());
    }

    @Test
    public void viewerShowsTheLiveStream() throws Exception {
        String token = linkKimAndOpenHome();
        String leeToken = DeviceSession.getReceiverToken(RuntimeEnvironment.getApplication());
        String uid = TestHost.extras(TestHost.call(server, "/device/emergency/call.do", "deviceId", "dev-kim", "token", token, "callType", "P", "callMessage", "")).get("uid").getAsString();
        TestHost.call(server, "/manager/emergency/call/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", "dev-kim");
        ReceiverMessage.EmergencyCallStreamingMessage live = new ReceiverMessage.EmergencyCallStreamingMessage();
        live.setStreamId(JsonParser.parseString(TestHost.call(server, "/manager/client/live/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", "dev-kim"))
                .getAsJsonObject().get("streamId").getAsString());
        ReceiverEmergencyCallStreamingViewerActivity viewer = Robolectric.buildActivity(ReceiverEmergencyCallStreamingViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReceiverEmergencyCallStreamingViewerActivity.class).putExtra("message", live).putExtra("deviceId", "dev-kim")).setup().get();
        assertTrue(TestHost.waitFor(() -> "LIVE".equals(String.valueOf(viewer.getSupportActionBar().getSubtitle()))));
    }
}
