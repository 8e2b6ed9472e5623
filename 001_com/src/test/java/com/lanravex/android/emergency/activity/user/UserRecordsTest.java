package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.google.android.material.navigation.NavigationView;
import com.lanravex.android.emergency.TestHost;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(TestHost.waitFor(() -> "1 / 2".equals(String.valueOf(screen.getSupportActionBar().getSubtitle()))));
        shadowOf(screen).clickMenuItem(ViewIds.deleteAction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 1));
        String left = TestHost.call(server, "/device/user/media/stream/list.do", "deviceId", deviceId, "token", token);
        assertEquals(1, TestHost.extras(left).getAsJsonArray("list").size());
    }

    @Test
    public void controlLogShowsTheTwoCalls() throws Exception {
        sos();
        sos();
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(ViewIds.controlLogAction, 0);
        assertTrue(TestHost.waitFor(() -> {
            ListView list = main.findViewById(ViewIds.mainFrame).findViewById(ViewIds.listView);
            return list != null && list.getAdapter().getCount() == 2;
        }));
        ListView list = main.findViewById(ViewIds.mainFrame).findViewById(ViewIds.listView);
        assertNotNull(list.getAdapter().getItem(0)); // the calls themselves, as the rows hold them
        assertNotNull(list.getAdapter().getItem(1));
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
    }
}
