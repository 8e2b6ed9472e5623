package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.emergency.support.EmergencyCallWidget;
import app.util.DeviceSession;
import app.util.EmergencyUtils;
import app.util.PrefUtils;
import app.util.StringMasker;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.ChatActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.StartEmergencyScreenActivity;
import com.lanravex.android.emergency.activity.user.TextReportDialogFragment;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.UserSettingsActivity;
import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import stubs.server.EmergencyServer;

/**
 * The SOS side (B1, B2, B3, B4, B5, B7, B9, B10, B11, C3, A10): a signed-in, licensed user with a guardian, the user's service on the
 * stand-in's broker, and the guardian's topic watched as the guardian's app would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserMainServiceSosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<JsonObject> guardianInbox = new CopyOnWriteArrayList<>();
    private EmergencyServer server;
    private JsonObject guardian;
    private MqttAsyncClient guardianApp;
    private UserMainService service;
    private String signedInToken;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "p1", "1년 이용권", 2, 1 << 20, 30);
        // the device id the app's start keeps and sends at each sign-in
        DeviceSession.listen(app, new DeviceSession.GeneratedListener() {
            public void onFailed() {
            }

            public void onGenerated(String uuid, boolean isNew) {
            }
        });
        TestHost.waitFor(() -> PrefUtils.get(app).getString("uuid", null) != null);
        TestHost.signIn("kim", "secret");
        TextReportDialogFragment.mMember = ""; // a fresh process: no numbers left from an earlier test's report
        TestHost.call(server, "/device/receiver/register.do", "id", "park", "password", "pw", "name", "박보호", "lineNumber", "01000000000");
        guardian = TestHost.extras(TestHost.call(server, "/device/receiver/login.do", "linkType", "Z", "id", "park", "password", "pw"));
        guardian.addProperty("id", "park");
        signedInToken = DeviceSession.getDeviceToken(app);
        TestHost.linkGuardian(server, DeviceSession.getDeviceId(app), signedInToken, "park", guardian.get("token").getAsString());
        guardianApp = new MqttAsyncClient("tcp://127.0.0.1:" + server.getMqttPort(), "guardian-app", new MemoryPersistence());
        guardianApp.connect().waitForCompletion(5000);
        guardianApp.subscribe("/receiver/" + clientId(), 1, (topic, m) -> guardianInbox.add(
                JsonParser.parseString(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject())).waitForCompletion(5000);
        service = TestHost.startUserService();
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        guardianApp.disconnect();
        server.stop();
    }

    @Test
    public void sosFromTheHomeButtonReachesTheGuardianAndTheServer() throws Exception {
        JsonObject alarm = raiseSosFromHome();
        assertEquals("P", alarm.get("callType").getAsString());
        JsonObject last = guardianCall("/device/receiver/getLastNewEmergencyCall.do", "deviceId", DeviceSession.getDeviceId(app));
        assertEquals(alarm.get("uid").getAsString(), last.getAsJsonObject("vo").get("uid").getAsString());
    }

    @Test
    public void cancelFromTheWatchEndsTheCall() {
        raiseSosFromHome();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PublicBroadcastToaster.getPrivateAction(UserMainService.ACTION_EMERGENCY_CALL_CANCEL)));
        assertEquals("U", guardianGot(21004).get("procUserType").getAsString());
        // the server's answer comes back to the service after the guardian's message
        assertTrue(TestHost.waitFor(() -> !UserMainService.isEmergencyCallNew(app)));
    }

    @Test
    public void textReportSendsItsMessageAndOpensTheSmsApp() {
        TestHost.signIn("kim", "secret"); // the sign-in keeps the numbers of the guardians linked so far
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(ViewIds.textReportAction, 0);
        assertTrue(TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("text_report_dialog_fragment") != null));
        AlertDialog report = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("text_report_dialog_fragment")).getDialog();
        ((EditText) report.findViewById(ViewIds.messageEdit)).setText("도와주세요");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        JsonObject alarm = guardianGot(21002);
        assertEquals("M", alarm.get("callType").getAsString());
        assertEquals("도와주세요", alarm.get("callMessage").getAsString());
        Intent sms = startedActivity(i -> Intent.ACTION_SENDTO.equals(i.getAction()));
        assertEquals("smsto:01000000000", sms.getDataString());
        assertEquals("도와주세요", sms.getStringExtra("sms_body"));
    }

    @Test
    public void notificationEndActionDuringControlReachesTheService() throws Exception {
        JsonObject alarm = raiseSosFromHome();
        guardianCall("/manager/emergency/call/begin.do", "uid", alarm.get("uid").getAsString());
        Notification control = controlNotification();
        assertTrue(control.extras.getString(Notification.EXTRA_TITLE).contains(StringMasker.left("park", 2)));

        Notification.Action end = control.actions[2];
        assertEquals(app.getString(StringRes.end), end.title.toString());
        end.actionIntent.send();
        assertEquals("U", guardianGot(21004).get("procUserType").getAsString());
    }

    @Test
    public void ownChatLineShowsOnTheUsersSide() {
        raiseSosFromHome();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        ShadowWindowManagerImpl windows = Shadow.extract(chat.get().getSystemService(Context.WINDOW_SERVICE));
        View overlay = windows.getViews().stream().filter(v -> v.findViewById(ViewIds.menubar_layout) != null).findFirst().get();
        ((EditText) overlay.findViewById(ViewIds.inputText)).setText("지금 어디야");
        overlay.findViewById(ViewIds.sendBtn).performClick();

        Intent line = startedActivity(i -> i.hasExtra("msg"));
        chat.newIntent(line);
        ListView list = overlay.findViewById(ViewIds.listView);
        ChatMessage shown = (ChatMessage) list.getAdapter().getItem(0);
        assertEquals("지금 어디야", shown.getText());
        assertEquals(DeviceSession.getDeviceId(app), shown.getDeviceId());
    }

    @Test
    public void shakeInAlwaysOnModeRaisesTheSos() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // the host's
        // the setting's list, 흔들기 감지: alwaysOn picked
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ListPreference shaken = ((UserSettingsActivity.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("alwaysOnShakenMode");
        if (shaken.callChangeListener("alwaysOn")) {
            shaken.setValue("alwaysOn");
        }
        TestHost.waitFor(() -> !shadowSensors.getListeners().isEmpty());

        for (int i = 0; i < 3; i++) {
            SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).setTimestamp((i + 1) * 600_000_000L).build();
            shadowSensors.sendSensorEventToListeners(shake);
        }
        assertEquals("S", guardianGot(21002).get("callType").getAsString());
    }

    @Test
    public void screamInAlwaysOnModeRaisesTheSosAndALowHumDoesNot() {
        // the setting's list, 비명 감지: alwaysOn picked
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ListPreference scream = ((UserSettingsActivity.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("alwaysOnScreamMode");
        if (scream.callChangeListener("alwaysOn")) {
            scream.setValue("alwaysOn");
        }
        // the microphone hears half a second's quiet, a second of low hum, a second's quiet, then a second of a scream-like
        // burst as loud, 1.5 kHz with a 6 Hz vibrato of 3 % (none of the models' own tones, svm/*.dat): 4 harmonics and a breath 30 dB under them
        Random breath = new Random(1);
        for (int i = -8000; i < 48000; i++) {
            double t = i / 16000.0, sound = breath.nextGaussian() * 0.03;
            double phase = i < 16000 ? 2 * Math.PI * 150 * t : 2 * Math.PI * 1500 * t - 1500 * 0.03 / 6 * Math.cos(2 * Math.PI * 6 * t);
            for (int h = 1; h <= 4; h++) {
                sound += Math.sin(h * phase) / h;
            }
            TestHost.SOUND.add((short) (i < 0 || i >= 16000 && i < 32000 ? 0 : 8000 * sound));
        }
        assertEquals(EmergencyUtils.CALLTYPE_SCREAM_MALE, guardianGot(21002).get("callType").getAsString());
        assertTrue("the SOS went out after the scream, not the hum", TestHost.SOUND.isEmpty());
    }

    @Test
    public void liveStreamAskedByTheGuardianCarriesTheMicrophone() throws Exception {
        // the host has no camera, so the phone streams its microphone
        File published = beginLiveStream();
        assertTrue("the stream carries AAC frames after its header", TestHost.waitFor(() -> audioFrames(published) > 0));
    }

    @Test
    public void cameraActionTogglesTheCameraPreviewWindow() throws Exception {
        File published = beginLiveStream();
        assertTrue(TestHost.waitFor(published::exists));
        Notification.Action camera = controlNotification().actions[1];
        assertEquals(app.getString(StringRes.layout_n_m_camera), camera.title.toString());
        camera.actionIntent.send();
        assertTrue(TestHost.waitFor(() -> previewWindows() == 1));
        // a device delivers a copy of the saved intent each time; the host the intent itself, which the toaster renamed
        shadowOf(camera.actionIntent).getSavedIntent().setAction(UserNotificationCenter.ACTION_NOTIFICATION_SHOW_CAMERA);
        camera.actionIntent.send();
        assertTrue(TestHost.waitFor(() -> previewWindows() == 0));
    }

    /** The overlay windows showing a camera preview (the host has no camera frames: the window only). */
    private long previewWindows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream().filter(v -> v instanceof TextureView).count();
    }

    /** An SOS, control begun and a live stream asked by the guardian as its control panel asks (CallEmergencyView); the file the stand-in media server keeps it in. */
    private File beginLiveStream() throws Exception {
        String uid = raiseSosFromHome().get("uid").getAsString();
        guardianCall("/manager/emergency/call/begin.do", "uid", uid);
        String streamId = JsonParser.parseString(TestHost.call(server, "/manager/client/live/begin.do", "receiverId", "park", "token", guardian.get("token").getAsString(),
                "uid", uid, "video", "true", "audio", "true")).getAsJsonObject().get("streamId").getAsString();
        return new File(System.getProperty("java.io.tmpdir"), "rtmp/127.0.0.1_" + URI.create(server.getMediaUri()).getPort() + "_live_" + streamId + ".flv");
    }

    /** The service's notification once control has begun (chat, camera, end). */
    private Notification controlNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AtomicReference<Notification> control = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> {
            control.set(shadowOf(notifications).getNotification(UserNotificationCenter.FOREGROUND_NOTIFICATION_ID));
            return control.get() != null && control.get().actions != null && control.get().actions.length == 3;
        }));
        return control.get();
    }

    /** The AAC frames (FLV audio tags of packet type 1) in the stream sent so far. */
    private static int audioFrames(File flv) {
        byte[] b;
        try {
            b = Files.readAllBytes(flv.toPath());
        } catch (IOException e) {
            return 0;
        }
        int frames = 0;
        for (int tag = 13; tag + 12 < b.length; tag += 15 + ((b[tag + 1] & 0xff) << 16 | (b[tag + 2] & 0xff) << 8 | b[tag + 3] & 0xff)) {
            frames += b[tag] == 8 && b[tag + 12] == 1 ? 1 : 0;
        }
        return frames;
    }

    @Test
    public void guardiansStatusRequestDuringTheSosLetsControlBegin() throws Exception {
        JsonObject alarm = raiseSosFromHome();
        guardianCall("/manager/emergency/call/device/status.do", "uid", alarm.get("uid").getAsString(), "type", "2", "clientId", clientId());
        // 0: idle, the only answer on which the guardian's screen goes on to begin control
        assertEquals(0, guardianGot(17).get("status").getAsInt());
    }

    @Test
    public void cancelButtonOnTheUserHomeEndsTheCall() {
        UserMainActivity home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        raiseSosFromHome();
        home.findViewById(ViewIds.cancelEmergencyCallBtn).performClick();
        TestHost.pressAlert(android.R.id.button1);
        assertEquals("U", guardianGot(21004).get("procUserType").getAsString());
        // the server tells the guardian before it answers the app
        assertTrue(TestHost.waitFor(() -> !UserMainService.isEmergencyCallNew(app)));
    }

    @Test
    public void floatingWidgetHeldDownRaisesTheSos() {
        ShadowSettings.setCanDrawOverlays(true);
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ((UserSettingsActivity.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("emergencyCallWidgetEnable").performClick();
        ShadowLooper.idleMainLooper();
        EmergencyCallWidget widget = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            widget = view instanceof EmergencyCallWidget ? (EmergencyCallWidget) view : widget;
        }
        long now = SystemClock.uptimeMillis();
        widget.findViewById(ViewIds.mainBtn).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(EmergencyUtils.CALLTYPE_PRESSED, guardianGot(21002).get("callType").getAsString());
    }

    @Test
    public void sosWithoutGuardiansSaysSo() throws Exception {
        TestHost.call(server, "/device/user/receiver/deleteDevice.do", "deviceId", DeviceSession.getDeviceId(app), "token", DeviceSession.getDeviceToken(app), "receiverIds", "park");
        pressSosAtHome();
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(StringRes.src_s_um_failed_no_destination_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void soundChosenAtHomeIsPlayedByTheService() {
        List<String> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(PublicBroadcastToaster.getPrivateAction(UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN));
        filter.addAction(UserMainService.ACTION_PLAY_SIGNAL_STARTED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // the notification's play-signal action opens the home with playSignal (B4)
        Robolectric.buildActivity(FriendAlarmMainActivity.class, new Intent(app, FriendAlarmMainActivity.class).putExtra("playSignal", true)).setup();
        AlertDialog sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        sounds.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the siren, chosen first
        assertTrue(TestHost.waitFor(() -> heard.contains(UserMainService.ACTION_PLAY_SIGNAL_STARTED)));
        assertTrue(heard.contains(PublicBroadcastToaster.getPrivateAction(UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN)));
        assertFalse(sounds.isShowing());
    }

    @Test
    public void serviceStartRefreshesTheSessionToken() throws Exception {
        // A10: the new token is kept encrypted, the app uses it and the server takes it
        assertNotEquals(signedInToken, DeviceSession.getDeviceToken(app));
        assertEquals(DeviceSession.getDeviceToken(app), DeviceSession.getDecryptDeviceToken(app));
        String reply = TestHost.call(server, "/device/user/getRegisterInfo.do", "deviceId", DeviceSession.getDeviceId(app), "token", DeviceSession.getDeviceToken(app));
        assertTrue(reply.contains("\"result\":\"success\""));
    }

    private JsonObject raiseSosFromHome() {
        pressSosAtHome();
        return guardianGot(21002);
    }

    /** The home's SOS button, and its countdown (StartEmergencyScreenActivity) left to its end. */
    private void pressSosAtHome() {
        Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get().findViewById(R.id.friendAlarmSosBtn).performClick();
        Robolectric.buildActivity(StartEmergencyScreenActivity.class, TestHost.nextStarted(StartEmergencyScreenActivity.class)).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    private String clientId() {
        return guardian.get("id").getAsString() + "_" + guardian.get("publishId").getAsString();
    }

    private JsonObject guardianCall(String path, String... params) throws Exception {
        String[] all = new String[params.length + 4];
        all[0] = "receiverId";
        all[1] = guardian.get("id").getAsString();
        all[2] = "token";
        all[3] = guardian.get("token").getAsString();
        System.arraycopy(params, 0, all, 4, params.length);
        return TestHost.extras(TestHost.call(server, path, all));
    }

    private JsonObject guardianGot(int cmd) {
        AtomicReference<JsonObject> found = new AtomicReference<>();
        assertTrue("the guardian's app got cmd " + cmd, TestHost.waitFor(() -> {
            guardianInbox.stream().filter(m -> m.get("cmd").getAsInt() == cmd).findFirst().ifPresent(found::set);
            return found.get() != null;
        }));
        return found.get();
    }

    private Intent startedActivity(Predicate<Intent> which) {
        AtomicReference<Intent> found = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found.get() == null; i = shadowOf(app).getNextStartedActivity()) {
                if (which.test(i)) {
                    found.set(i);
                }
            }
            return found.get() != null;
        }));
        return found.get();
    }
}
