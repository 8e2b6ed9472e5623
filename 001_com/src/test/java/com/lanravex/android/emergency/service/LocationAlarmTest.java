package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DateUtils;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverDeviceLocationAlarmActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** F3 (F2 its answer): a guardian's scheduled location alarm, when due, asks the user's device where it is and the answer reaches the guardian's notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class LocationAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Before
    public void setUp() throws Exception {
        // one phone, both roles: kim's device, watched by the guardian lee signed in on it
        server.kimWatchedByLee();
        EmergencyDatabaseDao.insertReceiverDevice(app, DeviceSession.getDeviceId(app), null, "김민지", "Pixel", null);
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.startUserService();
    }

    @Test
    public void dueAlarmBringsTheDeviceLocation() {
        String deviceId = DeviceSession.getDeviceId(app);
        // the alarm dialog's OK: one alarm a minute from now
        ReceiverDeviceLocationAlarmActivity screen = Robolectric.buildActivity(ReceiverDeviceLocationAlarmActivity.class,
                new Intent().putExtra("deviceId", deviceId)).setup().get();
        screen.onRequestDeviceLocationAlarm("add", 0, DateUtils.getDateTime("yyyyMMddHHmmss", new Date(System.currentTimeMillis() + 60_000)), 0, null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent[] due = new Intent[1];
        TestHost.waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                Intent i = a.operation == null ? new Intent() : shadowOf(a.operation).getSavedIntent();
                if (UserMainService.ACTION_EXECUTE_DEVICE_LOCATION_ALARM.equals(i.getAction())) {
                    due[0] = i;
                }
            }
            return due[0] != null;
        });
        assertNotNull(due[0]);

        // the alarm goes off; the device answers from where it is
        new PublicBroadcastToaster().onReceive(app, due[0]);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(TestHost.waitFor(() -> {
            TestHost.gpsAt(37.5665, 126.9780);
            return shadowOf(notifications).getNotification(ReceiverMainService.BASE_MESSAGE_NOTIFICATION_ID) != null;
        }));
        Notification shown = shadowOf(notifications).getNotification(ReceiverMainService.BASE_MESSAGE_NOTIFICATION_ID);
        assertEquals(app.getString(StringRes.src_s_rm_receive_device_location_ticker), shown.tickerText.toString());
    }

    /** F1: the guardian home's current-location button asks the friend's device where it is; the answer is kept on the friend. */
    @Test
    public void currentLocationButtonBringsTheFriendsLocation() {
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
        // stored on the friend, the user home never opened
        assertEquals(37.5665, EmergencyDatabaseDao.getDBUserDeviceIdByIphone(app, DeviceSession.getDeviceId(app)).getLocation().latitude, 1e-6);
    }
}
