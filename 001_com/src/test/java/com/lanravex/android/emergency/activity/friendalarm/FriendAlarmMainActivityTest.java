package com.lanravex.android.emergency.activity.friendalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.model.FriendInfo;
import app.naver.NaverMapFragment;
import app.util.DeviceSession;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.StartEmergencyScreenActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.ReceiverMainService;
import com.lanravex.android.emergency.service.UserMainService;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.overlay.InfoWindow;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.PolylineOverlay;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** User home (friend alarm): the home screen opens on the friends' Naver map; a friend's location answer (E6) moves its marker; one that comes while another screen covers the home (F1) is notified and shown when the home comes back; the share picker (D4) sets who gets my location; the SOS button's countdown (B1) cancelled sends nothing; a friend's shared points and path reach the map and its SOS marker opens the alarm log (E6); two friends in SOS blink together and an ended SOS (21004) shows plain; a shared point's balloon has its own address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class FriendAlarmMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private UserMainService userService;
    private final Map<String, String> tokens = new HashMap<>();

    @After
    public void tearDown() {
        if (userService != null) {
            userService.onDestroy();
        }
    }

    @Test
    public void opensOnTheFriendsMap() {
        FriendAlarmMainActivity activity = Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.friendAlarmMapFrame) instanceof NaverMapFragment);
    }

    @Test
    public void friendsLocationAnswerMovesItsMarkerOnTheOpenHome() throws Exception {
        NaverMap[] map = naverMap(homeWithKimAt(37.5666102, 126.9783881));
        assertTrue(TestHost.waitFor(() -> friendMarker(map[0]) != null));
        // kim's phone answers again from elsewhere (29), as it answers an ask
        String kim = DeviceSession.getDeviceId(app);
        asPhone("kim-phone", "{\"cmd\":29,\"deviceId\":\"" + kim + "\",\"messageId\":\"loc-2\",\"uid\":\"q2\",\"resultCode\":1,\"provider\":1,"
                + "\"latitude\":37.4979502,\"longitude\":127.0276368,\"addr\":\"서울특별시 강남구 강남대로 396\",\"timestamp\":" + System.currentTimeMillis() + "}");

        assertTrue(TestHost.waitFor(() -> friendMarker(map[0]) != null && friendMarker(map[0]).getPosition().latitude == 37.4979502));
        assertEquals(1, markers(map[0]).stream().filter(m -> m.getTag() instanceof FriendInfo && ((FriendInfo) m.getTag()).isFriend()).count());
        assertEquals(127.0276368, friendMarker(map[0]).getPosition().longitude, 1e-9);
    }

    @Test
    public void friendsLocationAnswerBehindAnotherScreenIsNotifiedAndShownOnReturn() throws Exception {
        ActivityController<ReceiverMainActivity> guardian = kimWatchedByLee();
        guardian.pause().stop();
        ActivityController<FriendAlarmMainActivity> home = Robolectric.buildActivity(FriendAlarmMainActivity.class).setup();
        NaverMap[] map = naverMap(home.get());
        // the guardian home comes back over the user home and asks where kim's phone is
        home.pause();
        guardian.restart().resume();
        home.stop();
        askWhereKimIs(guardian.get(), 37.5666102, 126.9783881);

        assertTrue(TestHost.waitFor(() -> TestHost.nextStarted(LocationAlarmActivity.class) != null));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ReceiverMainService.BASE_MESSAGE_NOTIFICATION_ID));
        guardian.pause();
        home.restart().resume();
        guardian.stop();
        assertTrue(TestHost.waitFor(() -> friendMarker(map[0]) != null && friendMarker(map[0]).getPosition().latitude == 37.5666102));
    }

    @Test
    public void sharedPointsAndPathReachTheMapAndAnSosMarkerOpensTheAlarmLog() throws Exception {
        FriendAlarmMainActivity home = homeWithKimAt(37.5666102, 126.9783881);
        NaverMap[] map = naverMap(home);
        assertTrue(TestHost.waitFor(() -> friendMarker(map[0]) != null));

        // kim's phone shares its location with lee: a start and two points on the way (21009), on lee's topic as the phone sends them
        String kim = DeviceSession.getDeviceId(app);
        double[] way = {37.5666, 37.5600, 37.5550};
        for (int i = 0; i < way.length; i++) {
            asPhone("kim-phone", "{\"cmd\":21009,\"deviceId\":\"" + kim + "\",\"messageId\":\"s" + i + "\",\"sessionId\":\"share-1\",\"type\":" + (i == 0 ? 1 : 2)
                    + ",\"identity\":" + i + ",\"startTimestamp\":1700000000000,\"duration\":" + i * 60000 + ",\"startLocation\":{\"latitude\":37.5666,\"longitude\":126.978,\"address\":\"서울특별시 중구 세종대로 110\"},"
                    + "\"currentLocation\":{\"latitude\":" + way[i] + ",\"longitude\":126.978,\"address\":\"서울\"}}");
        }
        assertTrue(TestHost.waitFor(() -> markers(map[0]).stream().anyMatch(m -> m.getPosition().latitude == 37.5550)));
        // the friend's sheet: "지도에 경로 표시" joins the three points, off clears them
        friendMarker(map[0]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat path = home.bottomFriendItemFragment.getView().findViewById(R.id.toggle_show_path);
        path.setChecked(true);
        assertEquals(3, path(map[0]).getCoords().size());
        path.setChecked(false);
        assertNull(path(map[0]));
        home.bottomFriendItemFragment.dismiss();

        // kim's SOS from the home's button, its countdown left to its end (21002 to lee): the marker blinks and a tap opens the alarm log
        home.findViewById(R.id.friendAlarmSosBtn).performClick();
        Robolectric.buildActivity(StartEmergencyScreenActivity.class, TestHost.nextStarted(StartEmergencyScreenActivity.class)).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(TestHost.waitFor(() -> friendMarker(map[0]) != null && ((FriendInfo) friendMarker(map[0]).getTag()).isAlarm()));
        friendMarker(map[0]).performClick();
        Intent log = TestHost.nextStarted(FriendAlarmLogActivity.class);
        assertEquals(kim, log.getStringExtra("deviceId"));
    }

    @Test
    public void pickedFriendsReachShareTracking() throws Exception {
        TestHost.setUpHost();
        Application app = RuntimeEnvironment.getApplication();
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-lee", null, "이보호", "Pixel", null);
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-park", null, "박친구", "Pixel", null);
        // 이보호 is my guardian too (the guardian list's id stored), 박친구 not yet: only 이보호 can be picked
        FriendInfo guardian = new FriendInfo();
        guardian.setName("이보호");
        guardian.setReceiverId("lee_12345678");
        EmergencyDatabaseDao.setDBFriendThumbImage(app, guardian);
        FriendAlarmMainActivity home = Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get();

        home.findViewById(R.id.friendAlarmShareBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FriendShareBottomSheet sheet = (FriendShareBottomSheet) home.getSupportFragmentManager().findFragmentByTag("friend_share_bottom_sheet");
        ListView friends = sheet.getDialog().findViewById(ViewIds.dialog_friend_list_view);
        shadowOf(friends).populateItems();
        friends.getChildAt(0).performClick();
        friends.getChildAt(1).performClick();
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        List<FriendInfo> stored = EmergencyDatabaseDao.getAllFriendList(app);
        assertEquals("이보호", stored.get(0).getName());
        assertFalse(stored.get(0).isMyShareTracking());
        assertTrue(stored.get(1).isMyShareTracking());
    }

    @Test
    public void sosCountdownCancelledSendsNothing() throws Exception {
        TestHost.setUpHost();
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL"));
        FriendAlarmMainActivity home = Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get();

        home.findViewById(R.id.friendAlarmSosBtn).performClick();
        StartEmergencyScreenActivity countdown = Robolectric.buildActivity(StartEmergencyScreenActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        countdown.findViewById(ViewIds.emergency_cancel).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertTrue(countdown.isFinishing());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void twoFriendsInSosBlinkTogetherAndAnEndedSosShowsPlain() throws Exception {
        kimWatchedByLee("park", "박서준", "choi", "최지우").pause().stop();
        FriendAlarmMainActivity home = Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get();
        NaverMap[] map = naverMap(home);
        for (String phone : new String[] {"park-phone", "choi-phone"}) {
            asPhone(phone, "{\"cmd\":29,\"deviceId\":\"" + phone + "\",\"messageId\":\"loc-" + phone + "\",\"uid\":\"q\",\"resultCode\":1,\"provider\":1,"
                    + "\"latitude\":37.5546788,\"longitude\":126.9706069,\"timestamp\":" + System.currentTimeMillis() + "}");
        }
        // both call for help from their phones (21002 to lee): both blink, hidden and shown together, none left off the map
        friendsPhone("park", "/device/emergency/call.do");
        friendsPhone("choi", "/device/emergency/call.do");
        assertTrue(TestHost.waitFor(() -> shown(map[0], "park-phone", true) && shown(map[0], "choi-phone", true)));
        assertTrue(TestHost.waitFor(() -> marker(map[0], "park-phone") == null && marker(map[0], "choi-phone") == null));
        assertTrue(TestHost.waitFor(() -> shown(map[0], "park-phone", true) && shown(map[0], "choi-phone", true)));

        // park cancels (21004): its marker shows plain while choi's still blinks; then choi's ends too
        friendsPhone("park", "/device/emergency/call/cancel.do");
        assertTrue(TestHost.waitFor(() -> shown(map[0], "park-phone", false) && marker(map[0], "choi-phone") == null));
        friendsPhone("choi", "/device/emergency/call/cancel.do");
        assertTrue(TestHost.waitFor(() -> shown(map[0], "park-phone", false) && shown(map[0], "choi-phone", false)));
        // park's marker tap opens its sheet: the marker switch hides the marker, as its label says
        marker(map[0], "park-phone").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat hide = home.bottomFriendItemFragment.getView().findViewById(R.id.toggle_show_marker);
        assertEquals("지도에서 마커 숨기기", hide.getText().toString());
        hide.setChecked(true);
        assertNull(marker(map[0], "park-phone"));
    }

    @Test
    public void sharedPointsBalloonShowsItsOwnAddress() throws Exception {
        kimWatchedByLee("park", "박서준", "choi", "최지우").pause().stop();
        NaverMap[] map = naverMap(Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get());
        // choi's safe return in Busan (21001), then park's shared point in Seoul with no address (21009): the first row of each table
        asPhone("choi-phone", "{\"cmd\":21001,\"deviceId\":\"choi-phone\",\"messageId\":\"sr1\",\"sessionId\":\"safe-1\",\"type\":2,\"identity\":1,\"startTimestamp\":1700000000000,\"duration\":60000,"
                + "\"startLocation\":{\"latitude\":35.115225,\"longitude\":129.041228,\"address\":\"부산광역시 동구 중앙대로 206\"},\"currentLocation\":{\"latitude\":35.16,\"longitude\":129.06,\"address\":\"부산광역시 부산진구 2번지\"},"
                + "\"destLocation\":{\"latitude\":35.17,\"longitude\":129.07,\"address\":\"부산광역시 부산진구 3번지\"}}");
        assertTrue(TestHost.waitFor(() -> balloon(map[0], 35.16).contains("부산진구 2번지")));
        asPhone("park-phone", "{\"cmd\":21009,\"deviceId\":\"park-phone\",\"messageId\":\"sh1\",\"sessionId\":\"share-1\",\"type\":2,\"identity\":1,\"startTimestamp\":1700000000000,\"duration\":60000,"
                + "\"startLocation\":{\"latitude\":37.5546788,\"longitude\":126.9706069,\"address\":\"서울특별시 용산구 한강대로 405\"},\"currentLocation\":{\"latitude\":37.5666102,\"longitude\":126.9783881}}");

        assertTrue(TestHost.waitFor(() -> balloon(map[0], 37.5666102).contains("세종대로 110")));
        assertTrue(EmergencyDatabaseDao.getReceiverShareLocation(app, "park-phone", "share-1").get(0).getCurrentLocation().getAddress().contains("세종대로 110"));
        assertEquals("부산광역시 부산진구 2번지", EmergencyDatabaseDao.getReceiverSafeReturn(app, "choi-phone", "safe-1").get(0).getCurrentLocation().getAddress());
    }

    /** One phone, both roles (as LocationAlarmTest): kim's device, watched by the guardian lee signed in on it; other friends' phones (id, name...) linked to lee; lee's home syncs them (the friends on kim's home), both services on the broker. Lee's home, open. */
    private ActivityController<ReceiverMainActivity> kimWatchedByLee(String... friends) throws Exception {
        server.kimWatchedByLee();
        for (int i = 0; i < friends.length; i += 2) {
            server.api().addUser(friends[i], "pw", friends[i + 1]);
            server.api().grantLicense(friends[i], "p1", "1년 이용권", 3, 1 << 20, 30);
            tokens.put(friends[i], TestHost.extras(TestHost.call(server.get(), "/device/user/login.do", "linkType", "Z", "id", friends[i], "password", "pw",
                    "deviceId", friends[i] + "-phone", "model", "Pixel", "os", "Android 14")).get("token").getAsString());
            TestHost.linkGuardian(server.get(), friends[i] + "-phone", tokens.get(friends[i]), "lee", DeviceSession.getReceiverToken(app));
        }
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        userService = TestHost.startUserService();
        ActivityController<ReceiverMainActivity> guardian = Robolectric.buildActivity(ReceiverMainActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> guardian.get().getSupportActionBar().getSubtitle() != null));
        return guardian;
    }

    /** Lee's home's current-location button, confirmed: kim's phone answers from where its GPS is, the answer stored on the friend. */
    private void askWhereKimIs(ReceiverMainActivity guardian, double latitude, double longitude) {
        guardian.<BottomNavigationView>findViewById(ViewIds.bottomNavigationView).setSelectedItemId(ViewIds.currentLocationAction);
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(() -> {
            TestHost.gpsAt(latitude, longitude);
            LatLng kim = EmergencyDatabaseDao.getDBUserDeviceIdByIphone(app, DeviceSession.getDeviceId(app)).getLocation();
            return kim != null && kim.latitude == latitude;
        }));
    }

    /** kimWatchedByLee, lee's home asks where kim's phone is (it answers from there), then kim's home opens. */
    private FriendAlarmMainActivity homeWithKimAt(double latitude, double longitude) throws Exception {
        ActivityController<ReceiverMainActivity> guardian = kimWatchedByLee();
        askWhereKimIs(guardian.get(), latitude, longitude);
        guardian.pause().stop();
        return Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get();
    }

    /** A friend's phone publishes on lee's topic, as it sends its messages to its guardian. */
    private void asPhone(String clientId, String json) throws Exception {
        MqttClient phone = TestHost.broker(clientId);
        phone.publish("/receiver/lee_" + DeviceSession.getReceiverPublishId(app), json.getBytes(StandardCharsets.UTF_8), 1, false);
        phone.disconnect();
    }

    /** A friend's phone's call to the server: its SOS (call.do, 21002 to its guardians) or its cancel (call/cancel.do, 21004). */
    private void friendsPhone(String id, String path) throws Exception {
        TestHost.call(server.get(), path, "deviceId", id + "-phone", "token", tokens.get(id), "callType", "P");
    }

    /** The home's Naver map, once it is ready. */
    private static NaverMap[] naverMap(FriendAlarmMainActivity home) {
        NaverMap[] map = new NaverMap[1];
        ((MapFragment) home.getSupportFragmentManager().findFragmentById(R.id.friendAlarmMapFrame).getChildFragmentManager()
                .findFragmentById(ViewIds.naver_map_fragment)).getMapAsync(ready -> map[0] = ready);
        return map;
    }

    private static Marker friendMarker(NaverMap map) {
        return markers(map).stream().filter(m -> m.getTag() instanceof FriendInfo && ((FriendInfo) m.getTag()).isFriend()).findFirst().orElse(null);
    }

    private static Marker marker(NaverMap map, String deviceId) {
        return markers(map).stream().filter(m -> m.getTag() instanceof FriendInfo && deviceId.equals(((FriendInfo) m.getTag()).getDeviceId())).findFirst().orElse(null);
    }

    /** The friend's marker is on the map, in SOS or plain. */
    private static boolean shown(NaverMap map, String deviceId, boolean sos) {
        Marker marker = marker(map, deviceId);
        return marker != null && ((FriendInfo) marker.getTag()).isAlarm() == sos;
    }

    /** The balloon of the shared point's marker at that latitude, tapped ("" while it is elsewhere). */
    private static String balloon(NaverMap map, double latitude) {
        Marker point = markers(map).stream().filter(m -> m.getTag() instanceof Integer && m.getPosition().latitude == latitude).findFirst().orElse(null);
        return point != null && !point.performClick() && point.getInfoWindow() != null
                ? ((InfoWindow.DefaultTextAdapter) point.getInfoWindow().getAdapter()).getText(point.getInfoWindow()).toString() : "";
    }

    private static PolylineOverlay path(NaverMap map) {
        return (PolylineOverlay) map.getOverlays().stream().filter(o -> o instanceof PolylineOverlay).findFirst().orElse(null);
    }

    private static List<Marker> markers(NaverMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }
}
