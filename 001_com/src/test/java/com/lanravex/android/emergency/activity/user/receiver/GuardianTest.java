package com.lanravex.android.emergency.activity.user.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.PointF;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import app.velveto.LiveStreamer;
import androidx.fragment.app.Fragment;
import android.widget.EditText;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.ShortCutActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmEmergencyCallFragment;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmLogActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmReceiverMainActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendListSortActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendSafeReturnFragment;
import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.naver.maps.geometry.LatLng;
import com.lanravex.android.emergency.activity.user.UserSettingsActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyLocationMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMdmNotifyNewInstalledAppsMessage;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.ReceiverMainService;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The guardian side of a user account: A12 integration, D2 accepting an invitation, B6 the home-screen shortcut with a friend on the list, C9 the friend log, C5 a controlled call in it
 * and C8 its recording, D3 deleting a friend, D6 a friend's sessions, G1 a friend's safe areas, G4 one of mine from a friend, H3 MDM notices, L6 the MDM console.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class GuardianTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private UserMainService userService;
    private ServiceController<ReceiverMainService> receiverService;
    private String childToken;

    @Before
    public void setUp() throws Exception {
        server.api().addUser("child", "secret", "김하늘");
        server.api().grantLicense("kim", "premium", "프리미엄", 2, 1 << 20, 30);
        server.api().grantLicense("child", "premium", "프리미엄", 2, 1 << 20, 30);
        childToken = TestHost.extras(TestHost.call(server.get(), "/device/user/login.do", "linkType", "Z", "id", "child", "password", "secret", "deviceId", "child-phone",
                "model", "Galaxy", "os", "Android 14")).get("token").getAsString();
    }

    @After
    public void tearDown() {
        if (receiverService != null) {
            receiverService.destroy();
            userService.onDestroy();
        }
    }

    /** kim signs in, the user service connects, and the drawer's integration button makes kim a guardian too. */
    private void becomeGuardian() {
        TestHost.signIn("kim", "secret");
        userService = TestHost.startUserService();
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        main.findViewById(ViewIds.userIntegrationBtn).performClick();
        TestHost.pressAlert(android.R.id.button1);
        TestHost.waitFor(() -> TestHost.alertShown() != null);
        TestHost.pressAlert(android.R.id.button1);
        receiverService = Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.awaitSubscriptions();
    }

    private String childCall(String url, String... namesAndValues) throws Exception {
        String[] all = new String[namesAndValues.length + 4];
        System.arraycopy(new String[]{"deviceId", "child-phone", "token", childToken}, 0, all, 0, 4);
        System.arraycopy(namesAndValues, 0, all, 4, namesAndValues.length);
        JsonObject reply = JsonParser.parseString(TestHost.call(server.get(), url, all)).getAsJsonObject();
        return reply.has("extras") && reply.getAsJsonObject("extras").has("certNumber") ? reply.getAsJsonObject("extras").get("certNumber").getAsString() : reply.get("result").getAsString();
    }

    /** The child's phone hands out a code, kim types it in, the child approves: D2. */
    private void enterCode(String code) {
        ReceiverCertNumberActivity screen = Robolectric.buildActivity(ReceiverCertNumberActivity.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.certNumberEdit)).setText(code);
        screen.findViewById(ViewIds.validBtn).performClick();
        TestHost.waitFor(() -> TestHost.alertShown() != null);
    }

    private void linkChild() throws Exception {
        String cert = childCall("/device/user/receiver/registerCertNumber.do");
        String wrong = String.valueOf((Integer.parseInt(cert) + 1) % 900000 + 100000);
        enterCode(wrong);
        assertEquals(app.getString(StringRes.src_a_rcn_not_corect_number), TestHost.alertShown());
        TestHost.pressAlert(android.R.id.button1);
        enterCode(cert);
        assertEquals(app.getString(StringRes.src_a_rcn_verified_number), TestHost.alertShown());
        TestHost.pressAlert(android.R.id.button1);
        assertEquals("success", childCall("/device/user/receiver/approvedCertNumber.do", "certNumber", cert));
        TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDevice(app, "child-phone") != null);
    }

    @Test
    public void integrationOnStoresTheGuardianSessionOffRemovesIt() {
        becomeGuardian();
        assertEquals("kim", DeviceSession.getReceiverId(app));
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        UserSettingsActivity.SettingsFragment fragment = (UserSettingsActivity.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference("disableIntegrationReceiver").performClick();
        TestHost.pressAlert(android.R.id.button1);
        TestHost.waitFor(() -> DeviceSession.getReceiverId(app) == null);
        assertNull(DeviceSession.getReceiverId(app));
    }

    @Test
    public void rightCodeAddsTheFriendWrongCodeIsRefused() throws Exception {
        becomeGuardian();
        linkChild();
        assertNotNull(EmergencyDatabaseDao.getReceiverDevice(app, "child-phone"));
    }

    /** B6: kim's service runs and a friend is on kim's list (D2): the home-screen shortcut raises kim's SOS to kim's guardian. */
    @Test
    public void homeScreenShortcutRaisesTheSos() throws Exception {
        becomeGuardian();
        linkChild();
        List<Integer> atGuardian = TestHost.newGuardian(server.get(), "park");
        Robolectric.buildActivity(ShortCutActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("id", "emergencyCallPinShortcut")).setup();
        assertTrue(TestHost.waitFor(() -> atGuardian.contains(21002)));
    }

    @Test
    public void newSosShowsInTheOpenFriendLog() throws Exception {
        becomeGuardian();
        linkChild();
        Intent open = new Intent(app, FriendAlarmLogActivity.class).putExtra("friendDeviceID", "child-phone").putExtra("friendName", "김하늘");
        FriendAlarmLogActivity log = Robolectric.buildActivity(FriendAlarmLogActivity.class, open).setup().get();
        FriendAlarmEmergencyCallFragment list = (FriendAlarmEmergencyCallFragment) log.getSupportFragmentManager().getFragments().get(0);
        assertEquals(0, list.getCount());
        assertEquals("success", childCall("/device/emergency/call.do", "callType", "P"));
        TestHost.waitFor(() -> list.getCount() > 0);
        assertTrue(list.getCount() > 0);
    }

    /** The friend list's first friend: its picture opens its menu, and the item is chosen. */
    private void friendMenu(int item) {
        FriendListSortActivity list = Robolectric.buildActivity(FriendListSortActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.friendlist)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dialog_friend_list_img).performClick();
        ShadowLooper.idleMainLooper();
        list.getSupportFragmentManager().findFragmentByTag("bottomDialog").getView().findViewById(item).performClick();
    }

    @Test
    public void friendWhoIsNotMyGuardianIsDeleted() throws Exception {
        becomeGuardian();
        linkChild(); // one way: kim guards the child, the child is not kim's guardian
        friendMenu(R.id.bottom_sheet_menu_item5);
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(() -> app.getString(StringRes.src_a_rm_deleted_user).equals(TestHost.alertShown())));
        assertNull(EmergencyDatabaseDao.getReceiverDevice(app, "child-phone"));
        String kims = TestHost.call(server.get(), "/device/receiver/getDeviceList.do", "receiverId", "kim", "token", DeviceSession.getReceiverToken(app));
        assertEquals(0, TestHost.extras(kims).getAsJsonArray("list").size());
    }

    /** kim opens the child's log: the recordings not yet downloaded are offered, and taken. */
    private FriendAlarmLogActivity openLogAndDownload() {
        Intent open = new Intent(app, FriendAlarmLogActivity.class).putExtra("friendDeviceID", "child-phone").putExtra("friendName", "김하늘");
        FriendAlarmLogActivity log = Robolectric.buildActivity(FriendAlarmLogActivity.class, open).setup().get();
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return log;
    }

    /** The child's SOS, taken in kim's control panel, which asks for live video the given times (the child's phone streams each for a moment, as its service does) and ends it: the streams' ids, once kim's app has logged them. */
    private List<String> controlledCall(int videos) throws Exception {
        List<Integer> stored = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stored.add(((DeviceMessage) intent.getSerializableExtra("message")).getCmd());
            }
        }, new IntentFilter("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE"));
        List<String> atChild = new CopyOnWriteArrayList<>();
        TestHost.broker("child-phone").subscribe("/device/p/inbound/child-phone", 1, (t, m) -> atChild.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
        String uid = TestHost.extras(TestHost.call(server.get(), "/device/emergency/call.do", "deviceId", "child-phone", "token", childToken, "callType", "P")).get("uid").getAsString();
        String[] kim = {"receiverId", "kim", "token", DeviceSession.getReceiverToken(app), "uid", uid};
        TestHost.call(server.get(), "/manager/emergency/call/begin.do", kim);
        List<String> streams = new ArrayList<>();
        while (streams.size() < videos) {
            TestHost.call(server.get(), "/manager/client/live/begin.do", kim);
            TestHost.waitFor(() -> atChild.stream().filter(m -> JsonParser.parseString(m).getAsJsonObject().get("cmd").getAsInt() == 2).count() > streams.size());
            BeginLiveStreamingMessage asked = new Gson().fromJson(atChild.stream().filter(m -> JsonParser.parseString(m).getAsJsonObject().get("cmd").getAsInt() == 2)
                    .skip(streams.size()).findFirst().get(), BeginLiveStreamingMessage.class);
            LiveStreamer phone = new LiveStreamer(app, asked, state -> { });
            phone.liveStart();
            long streaming = System.currentTimeMillis();
            TestHost.waitFor(() -> System.currentTimeMillis() - streaming > 1500);
            TestHost.call(server.get(), "/manager/client/live/stop.do", kim);
            phone.liveStop();
            streams.add(asked.getStreamId());
        }
        TestHost.call(server.get(), "/manager/emergency/call/end.do", kim);
        assertTrue(TestHost.waitFor(() -> stored.contains(21003) && stored.stream().filter(cmd -> cmd == 21011).count() == videos && stored.contains(21004)));
        return streams;
    }

    @Test
    public void controlledCallIsHandledInTheHistoryAndItsRecordingDownloaded() throws Exception {
        becomeGuardian();
        linkChild();
        long began = System.currentTimeMillis();
        String streamId = controlledCall(1).get(0);
        long callTook = System.currentTimeMillis() - began;

        FriendAlarmLogActivity log = openLogAndDownload();
        RecyclerView rows = (RecyclerView) ((FriendAlarmEmergencyCallFragment) log.getSupportFragmentManager().getFragments().get(0)).getListView();
        assertTrue(shows(rows, app.getString(R.string.main_log_total_close_yes)));

        Intent records = new Intent(app, ReceiverRecordFileManageActivity.class).putExtra("deviceId", "child-phone");
        // the download, once the media scanner has filed it
        TestHost.waitFor(() -> !EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streamId).isEmpty()
                && EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streamId).get(0).getMediaSeq() != 0);
        File file = new File(EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streamId).get(0).getRealPath());
        ReceiverRecordFileManageActivity files = Robolectric.buildActivity(ReceiverRecordFileManageActivity.class, records).setup().get();
        ListView shown = files.findViewById(ViewIds.listView);
        assertTrue(TestHost.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1));
        View row = shown.getAdapter().getView(0, null, shown);
        assertTrue(shows(row, "(" + Formatter.formatFileSize(app, file.length()) + ")"));
        // its time: the length of the stream the phone pushed (1.5 s and more of the call)
        String[] time = ((TextView) row.findViewById(ViewIds.timeText)).getText().toString().split(":");
        long seconds = Long.parseLong(time[0]) * 60 + Long.parseLong(time[1]);
        assertTrue(time[0] + ":" + time[1], seconds >= 1 && seconds * 1000 <= callTook);
        // C8: picked and deleted, the file and its media-store row with it
        shown.performItemClick(shown.getAdapter().getView(0, null, shown), 0, 0);
        shadowOf(files).clickMenuItem(ViewIds.deleteAction);
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(() -> shown.getAdapter().getCount() == 0));
        assertTrue(EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streamId).isEmpty());
        assertFalse(file.exists());
        try (Cursor media = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, media.getCount());
        }
    }

    /** C5: a recording gone from the server (the child's phone deleted it) fails once and the next is fetched once; the finished call's row opens its summary, not control. */
    @Test
    public void finishedCallOpensItsSummaryAndAnExpiredRecordingIsSkippedOnce() throws Exception {
        becomeGuardian();
        linkChild();
        List<String> streams = controlledCall(2);
        // the newest first in the log: the expired one is fetched before the other
        assertEquals("success", childCall("/device/user/media/stream/delete.do", "streamIds", streams.get(1)));
        FriendAlarmLogActivity log = openLogAndDownload();
        assertTrue(TestHost.waitFor(() -> !EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streams.get(0)).isEmpty()));
        long fetched = System.currentTimeMillis();
        TestHost.waitFor(() -> System.currentTimeMillis() - fetched > 2000);
        assertEquals(1, EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streams.get(0)).size());
        assertTrue(EmergencyDatabaseDao.getReceiverRecordFileByStreamId(app, streams.get(1)).isEmpty());

        RecyclerView rows = (RecyclerView) ((FriendAlarmEmergencyCallFragment) log.getSupportFragmentManager().getFragments().get(0)).getListView();
        find(rows, app.getString(R.string.main_log_total_close_yes)).performClick();
        Intent call = TestHost.nextStarted(FriendAlarmMainActivity.class);
        FriendAlarmMainActivity home = Robolectric.buildActivity(FriendAlarmMainActivity.class, call).setup().get();
        Intent summary = TestHost.nextStarted(ReceiverMainEmergencyCallLocationMapActivity.class);
        assertEquals(call.getStringExtra("uid"), summary.getStringExtra("uid"));
        assertEquals("R", summary.getStringExtra("type"));
        assertEquals(View.GONE, home.findViewById(R.id.friendAlarmCallView).getVisibility());
        assertTrue(home.isFinishing()); // back from the summary lands on the log, not on this home
    }

    @Test
    public void zoneAFriendSavedForMeReachesMySafeAreasAndItsCheck() throws Exception {
        becomeGuardian();
        linkChild();
        // the child guards kim too (its own guardian mode) and saves kim a zone, as its safe-area editor does
        String childGuardian = TestHost.extras(TestHost.call(server.get(), "/device/user/integration/receiver.do", "deviceId", "child-phone", "token", childToken)).get("token").getAsString();
        TestHost.linkGuardian(server.get(), DeviceSession.getDeviceId(app), DeviceSession.getDeviceToken(app), "child", childGuardian);
        SafeAreaListItemVo zone = new SafeAreaListItemVo();
        zone.setAreaID("a1");
        zone.setAreaName("학교");
        zone.setAreaUse(true);
        zone.setAreaRadius(200f);
        zone.setCenterLat(37.5665);
        zone.setCenterLon(126.978);
        zone.setCoordinates(new ArrayList<>());
        zone.setAreaType(SafeAreaMapActivity.AreaType.ADD_MANUAL);
        zone.setRegDate(String.valueOf(System.currentTimeMillis()));
        HttpURLConnection save = (HttpURLConnection) new URL("http://127.0.0.1:" + server.get().getHttpPort() + "/device/receiver/safe/zone/save.do?receiverId=child&token="
                + childGuardian + "&targetDeviceId=" + DeviceSession.getDeviceId(app)).openConnection();
        save.setDoOutput(true);
        save.setRequestProperty("Content-Type", "application/json");
        save.getOutputStream().write(("{\"list\":[" + new Gson().toJson(zone) + "]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, save.getResponseCode());

        // the start syncs the friends and which of them are kim's guardians; the friend's menu opens "내 안심구역"
        Robolectric.buildActivity(StartUpActivity.class).setup();
        TestHost.waitFor(() -> EmergencyDatabaseDao.getAllFriendList(app).get(0).getReceiverId() != null);
        friendMenu(R.id.bottom_sheet_menu_item7);
        ListView kinds = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, 0); // 내 안심구역
        ActivityController<SafeAreaMapActivity> mine = Robolectric.buildActivity(SafeAreaMapActivity.class, TestHost.nextStarted(SafeAreaMapActivity.class)).setup();
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getAllUserSafeArea(app).size() == 1));
        mine.pause().stop().destroy();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(check -> UserMainService.ACTION_CHECK_SAFE_AREA_START.equals(shadowOf(check.operation).getSavedIntent().getAction())));
    }

    private static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** The text view showing that text, or null (a row's hidden views, left from an earlier item, aside). */
    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void childPublishes(DeviceMessage... messages) throws Exception {
        MqttClient phone = TestHost.broker("child-phone-mdm");
        for (DeviceMessage message : messages) {
            phone.publish("/receiver/kim_" + DeviceSession.getReceiverPublishId(app), new Gson().toJson(message).getBytes(StandardCharsets.UTF_8), 1, false);
        }
        phone.disconnect();
    }

    @Test
    public void mdmNoticesReachTheGuardian() throws Exception {
        becomeGuardian();
        linkChild();
        DeviceMdmNotifyNewInstalledAppsMessage installed = new DeviceMdmNotifyNewInstalledAppsMessage("child-phone");
        installed.setData("{\"label\":\"몬스터게임\",\"packageName\":\"com.game.monster\"}");
        childPublishes(installed, new DeviceMdmNotifyMessage("child-phone", DeviceMdmNotifyMessage.NOTIFICATION_ID_DEVICE_BOOTED));
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestHost.waitFor(() -> notices.getNotification(ReceiverMainService.MDM_NOTIFY_BASE_NOTIFICATION_ID) != null
                && notices.getNotification(ReceiverMainService.MDM_NOTIFY_NEW_INSTALLED_NOTIFICATION_ID) != null);
        assertTrue(shadowOf(notices.getNotification(ReceiverMainService.MDM_NOTIFY_NEW_INSTALLED_NOTIFICATION_ID)).getContentText().toString().contains("몬스터게임"));
        assertEquals(app.getString(StringRes.src_s_rm_mdm_notify_device_on_title), shadowOf(notices.getNotification(ReceiverMainService.MDM_NOTIFY_BASE_NOTIFICATION_ID)).getContentTitle());
    }

    @Test
    public void consoleOpensTheDevicePageAndShowsItsLocation() throws Exception {
        becomeGuardian();
        Intent open = new Intent(app, ReceiverDeviceMdmActivity.class).putExtra("deviceId", "child-phone");
        ReceiverDeviceMdmActivity console = Robolectric.buildActivity(ReceiverDeviceMdmActivity.class, open).setup().get();
        ShadowWebView page = shadowOf((WebView) console.findViewById(ViewIds.webView));
        Uri url = Uri.parse(page.getLastLoadedUrl());
        assertEquals("/device/receiver/mdm/info.do", url.getPath());
        assertEquals(DeviceSession.getReceiverToken(app), url.getQueryParameter("token"));
        assertEquals("child-phone", url.getQueryParameter("deviceId"));
        DeviceMdmNotifyLocationMessage noFix = new DeviceMdmNotifyLocationMessage("child-phone");
        noFix.setResultCode(2);
        childPublishes(noFix);
        TestHost.waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:showNotifyDeviceLocation(2)", page.getLastLoadedUrl());
    }

    @Test
    public void syncButtonAsksTheFriendsPhoneAgain() throws Exception {
        becomeGuardian();
        linkChild();
        ReceiverMessage.SafeReturnMessage started = new ReceiverMessage.SafeReturnMessage("child-phone");
        started.setType(ReceiverMessage.ShareLocationMessage.TYPE_STARTED);
        started.setSessionId("walk-1");
        started.setStartTimestamp(System.currentTimeMillis());
        ReceiverMessage.LocationInfo here = new ReceiverMessage.LocationInfo();
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        started.setStartLocation(here);
        started.setCurrentLocation(here);
        started.setDestLocation(here);
        childPublishes(started);
        List<String> phoneGot = new CopyOnWriteArrayList<>();
        MqttClient phone = TestHost.broker("child-phone-inbound");
        phone.subscribe("/device/p/inbound/child-phone", 1, (topic, message) -> phoneGot.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        Intent open = new Intent(app, FriendAlarmReceiverMainActivity.class).putExtra("friendDeviceID", "child-phone").putExtra("friendName", "김하늘");
        TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDeviceMessageSync(app, "child-phone", 1) != null);
        FriendAlarmReceiverMainActivity sessions = Robolectric.buildActivity(FriendAlarmReceiverMainActivity.class, open).setup().get();
        View tab = null;
        for (Fragment fragment : sessions.getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof FriendSafeReturnFragment ? fragment.getView() : tab;
        }
        Spinner sessionList = tab.findViewById(ViewIds.sessionIdSpinner);
        TestHost.waitFor(() -> sessionList.getCount() > 0);
        tab.findViewById(ViewIds.locationSyncBtn).performClick();
        TestHost.waitFor(() -> !phoneGot.isEmpty());
        JsonObject sync = JsonParser.parseString(phoneGot.get(0)).getAsJsonObject();
        assertEquals(25, sync.get("cmd").getAsInt());
        assertEquals("walk-1", sync.get("sessionId").getAsString());
    }

    @Test
    public void guardianHomesSharedPointKeepsTheSafeReturnsAddress() throws Exception {
        becomeGuardian();
        linkChild();
        ReceiverMessage.LocationInfo busan = new ReceiverMessage.LocationInfo();
        busan.setLatitude(35.16);
        busan.setLongitude(129.06);
        busan.setAddress("부산광역시 부산진구 2번지");
        ReceiverMessage.LocationInfo seoul = new ReceiverMessage.LocationInfo();
        seoul.setLatitude(37.5666102);
        seoul.setLongitude(126.9783881);
        // the child's safe return (rows 1, 2, with their address) and shared location's start (row 1), then the guardian's home opens on the child
        ReceiverMessage.ShareLocationMessage[] sent = {new ReceiverMessage.SafeReturnMessage("child-phone"), new ReceiverMessage.SafeReturnMessage("child-phone"),
                new ReceiverMessage.ShareLocationMessage("child-phone"), new ReceiverMessage.ShareLocationMessage("child-phone")};
        for (int i = 0; i < sent.length; i++) {
            sent[i].setType(i % 2 == 0 ? ReceiverMessage.ShareLocationMessage.TYPE_STARTED : ReceiverMessage.ShareLocationMessage.TYPE_RUNNING);
            sent[i].setSessionId(i < 2 ? "walk-1" : "share-1");
            sent[i].setStartTimestamp(System.currentTimeMillis());
            sent[i].setStartLocation(i < 2 ? busan : seoul);
            sent[i].setCurrentLocation(i < 2 ? busan : seoul);
        }
        ((ReceiverMessage.SafeReturnMessage) sent[0]).setDestLocation(busan);
        ((ReceiverMessage.SafeReturnMessage) sent[1]).setDestLocation(busan);
        childPublishes(sent[0], sent[1], sent[2]);
        TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverShareLocation(app, "child-phone", "share-1").size() == 1);
        Robolectric.buildActivity(ReceiverMainActivity.class).setup();
        TestHost.waitFor(() -> !TestHost.loadingShown());
        // its next point with no address (row 2): the share tab looks it up and its row, not the safe return's row 2, takes it
        childPublishes(sent[3]);
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverShareLocation(app, "child-phone", "share-1").stream()
                .anyMatch(row -> String.valueOf(row.getCurrentLocation().getAddress()).contains("세종대로 110"))));
        for (ReceiverMainFragment.ShareLocationData walked : EmergencyDatabaseDao.getReceiverSafeReturn(app, "child-phone", "walk-1")) {
            assertEquals("부산광역시 부산진구 2번지", walked.getCurrentLocation().getAddress());
        }
    }

    private static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void nameZone(SafeAreaMapActivity editor, double latitude, String name) {
        SafeAreaMapActivity.SafeAreaNaverFragment map = null;
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            map = fragment instanceof SafeAreaMapActivity.SafeAreaNaverFragment ? (SafeAreaMapActivity.SafeAreaNaverFragment) fragment : map;
        }
        map.onMapClick(new PointF(), new LatLng(latitude, 127.0));
        editor.findViewById(R.id.safe_area_save).performClick();
        editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        TestHost.pressAlert(android.R.id.button1);
    }

    private void addZone(SafeAreaMapActivity editor, double latitude, String name) {
        nameZone(editor, latitude, name);
        TestHost.waitFor(() -> editor.getString(R.string.safe_area_map_save_safe_popup_msg).equals(TestHost.alertShown()));
        String listed = ((TextView) editor.findViewById(R.id.safe_area_detail)).getText().toString();
        TestHost.pressAlert(android.R.id.button1);
        // uploaded, and the saved zones listed anew (their count on the list button): a zone added before that is uploaded alone
        TestHost.waitFor(() -> !listed.equals(((TextView) editor.findViewById(R.id.safe_area_detail)).getText().toString()));
    }

    @Test
    public void twoZonesSavedForTheFriendAnEmptyNameRefused() throws Exception {
        becomeGuardian();
        linkChild();
        Intent open = new Intent(app, SafeAreaMapActivity.class).putExtra("deviceId", "child-phone").putExtra("name", "김하늘")
                .putExtra("loc_lat", 37.5).putExtra("loc_lon", 127.0).putExtra("start_type", SafeAreaMapActivity.StartType.TYPE_FRIEND);
        SafeAreaMapActivity editor = Robolectric.buildActivity(SafeAreaMapActivity.class, open).setup().get();
        nameZone(editor, 37.50, "");
        assertEquals(editor.getString(R.string.safe_area_add_not_name_msg), ShadowToast.getTextOfLatestToast());
        addZone(editor, 37.50, "학교");
        addZone(editor, 37.52, "학원");
        JsonObject saved = TestHost.extras(TestHost.call(server.get(), "/device/receiver/safe/zone/list.do", "receiverId", "kim", "token", DeviceSession.getReceiverToken(app), "targetDeviceId", "child-phone"));
        assertEquals(2, saved.getAsJsonArray("list").size());
    }
}
