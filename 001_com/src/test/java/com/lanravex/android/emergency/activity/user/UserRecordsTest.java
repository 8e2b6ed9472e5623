package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import app.util.FileUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.service.UserMainService;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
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

/** I1 media streams, I2 the control log, J1 the purchases: what the server keeps for the user, on the user's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserRecordsTest {
    private EmergencyServer server;
    private String deviceId;
    private String token;
    private String guardianToken;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "P1", "보호자 1명", 1, 1 << 20, 30);
        TestHost.signIn("kim", "secret");
        Application app = RuntimeEnvironment.getApplication();
        deviceId = DeviceSession.getDeviceId(app);
        token = DeviceSession.getDeviceToken(app);
        guardianToken = TestHost.addGuardian(server, "park");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Kim's SOS as the app sends it; the call's uid. */
    private String sos() throws Exception {
        return TestHost.extras(TestHost.call(server, "/device/emergency/call.do", "deviceId", deviceId, "token", token, "callType", "E")).get("uid").getAsString();
    }

    @Test
    public void mediaStreamsAreListedAndTheChosenOneDeleted() throws Exception {
        // the guardian takes the call and asks for live video twice: two streams
        String uid = sos();
        TestHost.call(server, "/manager/emergency/call/begin.do", "receiverId", "park", "token", guardianToken, "uid", uid);
        TestHost.call(server, "/manager/client/live/begin.do", "receiverId", "park", "token", guardianToken, "uid", uid);
        TestHost.call(server, "/manager/client/live/begin.do", "receiverId", "park", "token", guardianToken, "uid", uid);

        UserMediaStreamManageActivity screen = Robolectric.buildActivity(UserMediaStreamManageActivity.class).setup().get();
        ListView list = screen.findViewById(ViewIds.listView);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals(uid, text(list, 0, ViewIds.subText1)); // the call each stream was taken in
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(TestHost.waitFor(() -> "1 / 2".equals(String.valueOf(screen.getSupportActionBar().getSubtitle()))));
        shadowOf(screen).clickMenuItem(ViewIds.deleteAction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 1));
        String left = TestHost.call(server, "/device/user/media/stream/list.do", "deviceId", deviceId, "token", token);
        assertEquals(1, TestHost.extras(left).getAsJsonArray("list").size());
    }

    @Test
    public void storedStreamIsDownloadedWithTheRecordings() throws Exception {
        UserMainService service = TestHost.startUserService();
        token = DeviceSession.getDeviceToken(RuntimeEnvironment.getApplication()); // the service's start renews it
        Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get().findViewById(R.id.friendAlarmSosBtn).performClick();
        Robolectric.buildActivity(StartEmergencyScreenActivity.class, TestHost.nextStarted(StartEmergencyScreenActivity.class)).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the countdown to its end
        assertTrue(TestHost.waitFor(() -> UserMainService.isEmergencyCallNew(RuntimeEnvironment.getApplication())));
        String calls = TestHost.call(server, "/device/user/emergency/call/list.do", "deviceId", deviceId, "token", token);
        String uid = TestHost.extras(calls).getAsJsonArray("list").get(0).getAsJsonObject().get("uid").getAsString();
        TestHost.call(server, "/manager/emergency/call/begin.do", "receiverId", "park", "token", guardianToken, "uid", uid);
        String streamId = JsonParser.parseString(TestHost.call(server, "/manager/client/live/begin.do", "receiverId", "park", "token", guardianToken,
                "uid", uid)).getAsJsonObject().get("streamId").getAsString();
        // the phone streams its microphone to the media server until the guardian stops it
        File pushed = new File(System.getProperty("java.io.tmpdir"), "rtmp/127.0.0.1_" + URI.create(server.getMediaUri()).getPort() + "_live_" + streamId + ".flv");
        assertTrue(TestHost.waitFor(() -> pushed.length() > 1000));
        TestHost.call(server, "/manager/client/live/stop.do", "receiverId", "park", "token", guardianToken, "uid", uid);

        UserMediaStreamManageActivity screen = Robolectric.buildActivity(UserMediaStreamManageActivity.class).setup().get();
        ListView list = screen.findViewById(ViewIds.listView);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 1));
        list.getAdapter().getView(0, null, list).findViewById(ViewIds.downdloadBtn).performClick();
        assertTrue(TestHost.waitFor(() -> TestHost.alertShown() != null && TestHost.alertShown().contains(streamId + ".flv")));
        File saved = new File(FileUtils.commonDocumentDirPath("sosea_media"), TestHost.alertShown().split(" ")[0]); // "NAME 파일을 열어 보시겠습니까?"
        assertEquals("FLV", new String(Files.readAllBytes(saved.toPath()), 0, 3, StandardCharsets.US_ASCII));
        service.onDestroy();
    }

    @Test
    public void controlLogShowsTheTwoCalls() throws Exception {
        sos();
        String uid = sos();
        TestHost.call(server, "/manager/emergency/call/begin.do", "receiverId", "park", "token", guardianToken, "uid", uid);
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(ViewIds.controlLogAction, 0);
        assertTrue(TestHost.waitFor(() -> {
            ListView list = main.findViewById(ViewIds.mainFrame).findViewById(ViewIds.listView);
            return list != null && list.getAdapter().getCount() == 2;
        }));
        ListView list = main.findViewById(ViewIds.mainFrame).findViewById(ViewIds.listView);
        assertEquals("park", text(list, 0, ViewIds.procUserIdText)); // the newest call, taken by the guardian
        assertEquals("", text(list, 1, ViewIds.procUserIdText));
    }

    @Test
    public void planChosenEarlyWaitsAndPurchasesAreListed() throws Exception {
        server.getApi().grantLicense("kim", "P2", "보호자 3명", 3, 1 << 20, 30);
        UserLicenseActivity screen;
        synchronized (server.getApi()) { // the server answers only after this block: the licence info has not come yet
            screen = Robolectric.buildActivity(UserLicenseActivity.class).setup().get();
            // a plan chosen from the button's menu
            screen.findViewById(ViewIds.purchaseBtn).performClick();
            Field plans = UserLicenseActivity.class.getDeclaredField("planMenu");
            plans.setAccessible(true);
            ((PopupMenu) plans.get(screen)).getMenu().performIdentifierAction(UserLicenseActivity.POPUP_MENU_LICENSE_SUBSCRIBE_BASIC, 0);
        }
        ListView list = screen.findViewById(ViewIds.logListView);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals("보호자 3명", text(list, 0, ViewIds.productText)); // the newest first
        assertEquals("operator", text(list, 0, ViewIds.storeText));
    }

    /** The text a list's row shows in that view. */
    private static String text(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }
}
