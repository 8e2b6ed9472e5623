package com.lanravex.android.emergency.activity.safearea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import app.util.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.PublicBroadcastToaster;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** G2 the safe-area list's search and a friend's notice opening the viewer on that friend's areas, G3 pairing two devices by code, G4 the safe-area check telling the paired friend of an entry and an exit. The friend is a second MQTT client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class SafeAreaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<JsonObject> atFriend = new LinkedBlockingQueue<>();
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private MqttClient friend;

    @Before
    public void setUp() throws Exception {
        TestHost.signIn("kim", "secret");
        TestHost.startUserService();
        friend = TestHost.broker("dev-lee");
        friend.subscribe("/device/p/inbound/dev-lee", 1, (t, m) -> atFriend.add(JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    private JsonObject next() {
        JsonObject[] got = new JsonObject[1];
        TestHost.waitFor(() -> (got[0] = atFriend.poll()) != null);
        assertNotNull(got[0]);
        return got[0];
    }

    @Test
    public void pairingCodeGoesBackToTheRequestingDevice() throws Exception {
        String me = DeviceSession.getDeviceId(app);
        // the friend's device asks to pair (stage 2) with the code it shows
        String ask = "{\"cmd\":40,\"deviceId\":\"" + me + "\",\"senderDeviceId\":\"dev-lee\",\"code\":\"482913\",\"stage\":\"2\",\"isProtector\":true,\"messageId\":\"m-40\"}";
        friend.publish("/device/p/inbound/" + me, ask.getBytes(StandardCharsets.UTF_8), 1, false);
        Intent[] opened = new Intent[1];
        TestHost.waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SafeAreaConnectActivity.class.getName(), opened[0].getComponent().getClassName());

        SafeAreaConnectActivity screen = Robolectric.buildActivity(SafeAreaConnectActivity.class, opened[0]).setup().get();
        assertEquals("482913", ((TextView) screen.findViewById(ViewIds.connect_number)).getText().toString());
        screen.findViewById(ViewIds.connect_send).performClick();

        JsonObject answer = next();
        assertEquals("3", answer.get("stage").getAsString());
        assertEquals("482913", answer.get("code").getAsString());
        assertEquals(me, answer.get("senderDeviceId").getAsString());
    }

    @Test
    public void aRefreshedCodeIsStillSentAsTheRequest() {
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-lee", null, "이보호", "Pixel", null);
        // the map screen opens pairing with the friend's device, this phone asking
        Intent open = new Intent(app, SafeAreaConnectActivity.class).putExtra("deviceId", "dev-lee");
        SafeAreaConnectActivity screen = Robolectric.buildActivity(SafeAreaConnectActivity.class, open).setup().get();
        screen.findViewById(ViewIds.connectTime_reflash).performClick();
        String code = ((TextView) screen.findViewById(ViewIds.connect_number)).getText().toString();
        screen.findViewById(ViewIds.connect_send).performClick();

        JsonObject ask = next();
        assertEquals("2", ask.get("stage").getAsString());
        assertEquals(code, ask.get("code").getAsString());
    }

    private void checkAt(double latitude, double longitude) {
        // the check alarm goes off
        new PublicBroadcastToaster().onReceive(app, new Intent(UserMainService.ACTION_CHECK_SAFE_AREA_START));
        shadowOf(Looper.getMainLooper()).idle();
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        at.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at);
    }

    @Test
    public void entryAndExitReachThePairedFriend() {
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-lee", null, "이보호", "Pixel", null);
        // a circle the friend drew, as the server lists it (no address)
        zone("a1", "학교", 37.5665);

        checkAt(37.5666, 126.9781);
        JsonObject entry = next();
        assertEquals(38, entry.get("cmd").getAsInt());
        assertEquals("학교", entry.get("spot_nm").getAsString());
        assertEquals(true, entry.get("isResult").getAsBoolean());
        // who sent it, as the friend's device finds this phone: the user's name
        assertEquals("김민지", entry.get("receiverName").getAsString());

        checkAt(37.5765, 126.9780);
        assertEquals(false, next().get("isResult").getAsBoolean());
    }

    @Test
    public void friendsEntryAndExitAreTwoNoticesAndATapOpensTheViewer() throws Exception {
        String me = DeviceSession.getDeviceId(app);
        String[] texts = new String[2];
        Notification[] notice = new Notification[1];
        for (int i = 0; i < 2; i++) {
            // the friend's device tells of its check (cmd 38: in, then out), as its own checkSafeArea sends it
            String check = "{\"cmd\":38,\"deviceId\":\"dev-lee\",\"senderDeviceId\":\"dev-lee\",\"senderName\":\"이보호\",\"receiverName\":\"이보호\",\"receiverId\":\"lee_48213377\","
                    + "\"spot_nm\":\"학교\",\"area_id\":\"a1\",\"isResult\":" + (i == 0) + ",\"lat\":\"37.5666\",\"lon\":\"126.9781\",\"messageId\":\"m-38-" + i + "\"}";
            friend.publish("/device/p/inbound/" + me, check.getBytes(StandardCharsets.UTF_8), 1, false);
            int n = i;
            assertTrue(TestHost.waitFor(() -> (notice[0] = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(UserNotificationCenter.MDM_NOTIFICATION_ID)) != null
                    && !String.valueOf(notice[0].extras.getCharSequence(Notification.EXTRA_TEXT)).equals(texts[0])));
            texts[i] = String.valueOf(notice[0].extras.getCharSequence(Notification.EXTRA_TEXT));
            assertTrue(texts[i].contains("이보호"));
        }
        notice[0].contentIntent.send(); // the tap
        Intent[] viewer = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (viewer[0] = TestHost.nextStarted(SafeAreaViewerActivity.class)) != null));
        assertEquals("dev-lee", viewer[0].getStringExtra("deviceId"));
        assertEquals("37.5666", viewer[0].getStringExtra("lat"));
        assertEquals("126.9781", viewer[0].getStringExtra("lon"));
    }

    @Test
    public void friendsNoticeOpensTheViewerOnTheFriendsAreas() throws Exception {
        String me = DeviceSession.getDeviceId(app);
        // kim guards lee's phone and drew lee a zone
        guardLeeWithZones(zone("a1", "학교", 37.5665));
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-lee", null, "이보호", "Pixel", null);

        // lee's check, as lee's checkSafeArea sends it: lee's name and guardian id
        String check = "{\"cmd\":38,\"deviceId\":\"dev-lee\",\"senderDeviceId\":\"dev-lee\",\"senderName\":\"이보호\",\"receiverName\":\"이보호\",\"receiverId\":\"lee_48213377\","
                + "\"spot_nm\":\"학교\",\"area_id\":\"a1\",\"isResult\":true,\"lat\":\"37.5666\",\"lon\":\"126.9781\",\"messageId\":\"m-38\"}";
        friend.publish("/device/p/inbound/" + me, check.getBytes(StandardCharsets.UTF_8), 1, false);
        Notification[] notice = new Notification[1];
        assertTrue(TestHost.waitFor(() -> (notice[0] = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(UserNotificationCenter.MDM_NOTIFICATION_ID)) != null));
        notice[0].contentIntent.send();
        Intent[] viewer = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (viewer[0] = TestHost.nextStarted(SafeAreaViewerActivity.class)) != null));
        SafeAreaViewerActivity screen = Robolectric.buildActivity(SafeAreaViewerActivity.class, viewer[0]).setup().get();

        RecyclerView areas = screen.findViewById(ViewIds.polygon_bottom_list);
        assertTrue(TestHost.waitFor(() -> areas.findViewHolderForAdapterPosition(0) != null));
        assertEquals(1, areas.getAdapter().getItemCount());
        View item = areas.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("학교", ((TextView) item.findViewById(ViewIds.state_tx)).getText().toString());
        assertEquals(View.GONE, item.findViewById(ViewIds.item_no_data).getVisibility());
    }

    @Test
    public void resizingAFoundAreaChangesThatArea() throws Exception {
        // kim guards lee's phone and drew lee two zones
        guardLeeWithZones(zone("a1", "학교", 37.5665), zone("a2", "학원", 37.5765));

        Intent open = new Intent(app, SafeAreaListActivity.class).putExtra("deviceId", "dev-lee").putExtra("start_type", SafeAreaMapActivity.StartType.TYPE_FRIEND);
        SafeAreaListActivity list = Robolectric.buildActivity(SafeAreaListActivity.class, open).setup().get();
        RecyclerView shown = list.findViewById(ViewIds.safe_area_list);
        assertTrue(TestHost.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getItemCount() == 2));
        ((EditText) list.findViewById(ViewIds.search_edit)).setText("학원");
        list.findViewById(ViewIds.search_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the one found area, its menu's radius change
        shown.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.item_list).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent resizing = TestHost.nextStarted(SafeAreaResizeActivity.class);
        SafeAreaResizeActivity resize = Robolectric.buildActivity(SafeAreaResizeActivity.class, resizing).setup().get();
        ((SeekBar) resize.findViewById(ViewIds.safe_area_circle_radius)).setProgress(50);
        resize.findViewById(ViewIds.safe_area_save).performClick();
        shadowOf(list).receiveResult(resizing, shadowOf(resize).getResultCode(), shadowOf(resize).getResultIntent());

        JsonArray[] zones = new JsonArray[1];
        assertTrue(TestHost.waitFor(() -> {
            try {
                zones[0] = TestHost.extras(TestHost.call(server.get(), "/device/receiver/safe/zone/list.do", "targetDeviceId", "dev-lee",
                        "receiverId", DeviceSession.getReceiverId(app), "token", DeviceSession.getReceiverToken(app))).getAsJsonArray("list");
            } catch (Exception e) {
                return false;
            }
            return zones[0].get(1).getAsJsonObject().get("areaRadius").getAsInt() == 500;
        }));
        assertEquals("학교", zones[0].get(0).getAsJsonObject().get("areaName").getAsString());
        assertEquals(200, zones[0].get(0).getAsJsonObject().get("areaRadius").getAsInt());
        assertEquals("학원", zones[0].get(1).getAsJsonObject().get("areaName").getAsString());
    }

    /** kim guards lee's phone (guardian mode, linked by lee's code) and drew lee these zones; the screens draw on Google's map */
    private void guardLeeWithZones(SafeAreaListItemVo... zones) throws Exception {
        String me = DeviceSession.getDeviceId(app);
        JsonObject guardian = TestHost.extras(TestHost.call(server.get(), "/device/user/integration/receiver.do", "deviceId", me, "token", DeviceSession.getDeviceToken(app)));
        DeviceSession.setReceiver(app, guardian.get("id").getAsString(), guardian.get("token").getAsString(), guardian.get("publishId").getAsString());
        server.api().addUser("lee", "pw", "이보호");
        server.api().grantLicense("lee", "P1", "보호자 1명", 1, 1 << 20, 30);
        String leeToken = TestHost.extras(TestHost.call(server.get(), "/device/user/login.do", "linkType", "Z", "id", "lee", "password", "pw",
                "deviceId", "dev-lee", "model", "Pixel", "os", "Android")).get("token").getAsString();
        TestHost.linkGuardian(server.get(), "dev-lee", leeToken, DeviceSession.getReceiverId(app), DeviceSession.getReceiverToken(app));
        HttpURLConnection save = (HttpURLConnection) new URL("http://127.0.0.1:" + server.get().getHttpPort() + "/device/receiver/safe/zone/save.do?targetDeviceId=dev-lee&receiverId="
                + DeviceSession.getReceiverId(app) + "&token=" + DeviceSession.getReceiverToken(app)).openConnection();
        save.setDoOutput(true);
        JsonArray list = new JsonArray();
        for (SafeAreaListItemVo zone : zones) {
            list.add(new Gson().toJsonTree(zone));
        }
        save.getOutputStream().write(("{\"list\":" + list + "}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, save.getResponseCode());
        PrefUtils.put(app, "selectOnMapMode", "GoogleMap");
    }

    private SafeAreaListItemVo zone(String id, String name, double latitude) {
        SafeAreaListItemVo area = new SafeAreaListItemVo();
        area.setAreaID(id);
        area.setAreaName(name);
        area.setAreaUse(true);
        area.setAreaRadius(200f);
        area.setCenterLat(latitude);
        area.setCenterLon(126.9780);
        area.setCoordinates(new ArrayList<>());
        area.setAreaType(SafeAreaMapActivity.AreaType.ADD_MANUAL);
        area.setRegDate("1");
        EmergencyDatabaseDao.insertUserSafeArea(app, "dev-lee", area);
        return area;
    }

    @Test
    public void listFindsAreasByName() {
        zone("a1", "학교", 37.5665);
        zone("a2", "학원", 37.5765);
        Intent open = new Intent(app, SafeAreaListActivity.class).putExtra("deviceId", "dev-lee").putExtra("start_type", SafeAreaMapActivity.StartType.TYPE_MY);
        SafeAreaListActivity list = Robolectric.buildActivity(SafeAreaListActivity.class, open).setup().get();
        RecyclerView shown = list.findViewById(ViewIds.safe_area_list);
        assertEquals(2, shown.getAdapter().getItemCount());
        EditText search = list.findViewById(ViewIds.search_edit);
        search.setText("학원");
        list.findViewById(ViewIds.search_done).performClick();
        assertEquals(1, shown.getAdapter().getItemCount());
        search.setText("병원");
        list.findViewById(ViewIds.search_done).performClick();
        assertEquals(0, shown.getAdapter().getItemCount());
    }
}
