package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** F1: the guardian home's current-location button asks the friend's device where it is (F2, its answer, is LocationAlarmTest's path). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class LocationRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Test
    public void currentLocationButtonBringsTheFriendsLocation() throws Exception {
        server.api().grantLicense("kim", "p1", "1년 이용권", 3, 1 << 20, 30);
        TestHost.call(server.get(), "/device/receiver/register.do", "id", "lee", "password", "secret", "name", "lee", "linkType", "Z");
        // one phone, both roles: kim's device, watched by the guardian lee signed in on it
        TestHost.signIn("kim", "secret");
        TestHost.signInGuardian("lee", "secret");
        TestHost.linkGuardian(server.get(), DeviceSession.getDeviceId(app), DeviceSession.getUserTokenParameterMap(app).get("token"),
                "lee", DeviceSession.getReceiverTokenParameterMap(app).get("token"));
        EmergencyDatabaseDao.insertReceiverDevice(app, DeviceSession.getDeviceId(app), null, "김민지", "Pixel", null);
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.startUserService();

        ReceiverMainActivity home = Robolectric.buildActivity(ReceiverMainActivity.class).setup().get();
        BottomNavigationView menu = home.findViewById(ViewIds.bottomNavigationView);
        TestHost.waitFor(() -> home.getSupportActionBar().getSubtitle() != null);
        ShadowToast.reset();
        // asked, then refused at the confirmation: nothing goes out
        menu.setSelectedItemId(ViewIds.currentLocationAction);
        TestHost.pressAlert(android.R.id.button2);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        menu.setSelectedItemId(ViewIds.currentLocationAction);
        TestHost.pressAlert(android.R.id.button1);
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(StringRes.src_a_rm_req_user_location_info_success, "김민지(Pixel)"), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(TestHost.waitFor(() -> {
            TestHost.gpsAt(37.5665, 126.9780);
            return shadowOf(notifications).getNotification(ReceiverMainService.BASE_MESSAGE_NOTIFICATION_ID) != null;
        }));
    }
}
