package com.lanravex.android.emergency.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.ServerTimeUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.TestHost;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

/** L2, L3: the guardian's MDM commands reach the signed-in device by MQTT (33 policy, 34 installed apps, 35 force lock), the policy locks apps; L5: the helper app is watched, today's use time kept; O4: the helper started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class MdmCommandsTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        TestHost.signIn("kim", "secret");
        deviceId = DeviceSession.getDeviceId(RuntimeEnvironment.getApplication());
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(MdmService.class).create().startCommand(0, 1);
        TestHost.startUserService();
    }

    private void toDevice(String json) throws Exception {
        MqttClient console = TestHost.broker("console");
        JsonObject m = JsonParser.parseString(json).getAsJsonObject();
        m.addProperty("messageId", UUID.randomUUID().toString());
        console.publish("/device/p/inbound/" + deviceId, m.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        console.disconnect();
    }

    @Test
    public void policyIsStoredAndAcknowledged() {
        JsonObject policy = JsonParser.parseString("{workTimes:[{type:'N',availableTime:3600000,startTime:'0900',endTime:'2100'},"
                + "{type:'H',availableTime:7200000,startTime:'1000',endTime:'2200'}],whitePackages:[{packageName:'com.kakao.talk'}],"
                + "notAllowedPackages:[{packageName:'com.game',className:'*'}],holidays:[]}").getAsJsonObject();
        String uid = server.api().setMdmPolicy(deviceId, policy);
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(uid)));
        Policy applied = MdmService.getInstance().getPolicy();
        assertTrue(applied.isProcessed());
        assertTrue(applied.isWhitePackage("com.kakao.talk"));
        assertTrue(applied.isNotAllowedPackage("com.game", "Main"));
    }

    static final String TWO_HOURS = "{workTimes:[{type:'N',availableTime:7200000,startTime:'0000',endTime:'2359'}],whitePackages:[],"
            + "notAllowedPackages:[{packageName:'com.example.newgame',className:'com.example.newgame.GameActivity'}],holidays:[]}";

    @Test
    public void aRuleTheNextPolicyDropsNoLongerBlocks() {
        String blocked = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(blocked)));
        String freed = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS.replace("{packageName:'com.example.newgame',className:'com.example.newgame.GameActivity'}", "")).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(freed)));
        assertFalse(MdmService.getInstance().getPolicy().isNotAllowedPackage("com.example.newgame", "com.example.newgame.GameActivity"));
    }

    static FrameViewer inFront(MdmAccessibilityService watcher, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + (packageName.endsWith("game") ? ".GameActivity" : ".MainActivity"));
        watcher.onAccessibilityEvent(event);
        return MdmService.getInstance().getDetector().getProtectView();
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void blockedAppInFrontIsLockedAndAnAllowedOneIsNot() {
        String uid = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(uid)));
        MdmAccessibilityService watcher = Robolectric.setupService(MdmAccessibilityService.class);
        assertEquals(View.GONE, inFront(watcher, "com.example.browser").getVisibility());
        assertEquals(View.VISIBLE, inFront(watcher, "com.example.newgame").getVisibility());
    }

    @Test
    public void newPolicyReachesTheLockScreensTimes() throws Exception {
        // the app on an enrolled device binds the running MDM service
        ((EmergencyApplication) RuntimeEnvironment.getApplication()).startServiceRemoteClient();
        toDevice("{cmd:35,executeId:1}");
        assertTrue(TestHost.waitFor(() -> MdmService.getInstance().getPolicy().isForceLock()));
        FrameViewer lock = MdmService.getInstance().getDetector().getProtectView();
        assertFalse(texts(lock).contains("/ 2:00"));

        server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> texts(lock).contains("0:00 / 2:00")));
    }

    @Test
    public void installedAppsAreUploaded() throws Exception {
        toDevice("{cmd:34,includeIcon:false}");
        assertTrue(TestHost.waitFor(() -> server.api().getInstalledApps(deviceId).size() > 0));
        JsonArray apps = server.api().getInstalledApps(deviceId);
        assertTrue(apps.toString().contains(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void forceLockShowsTheLockOverlay() throws Exception {
        toDevice("{cmd:35,executeId:1}");
        assertTrue(TestHost.waitFor(() -> MdmService.getInstance().getPolicy().isForceLock()));
        assertEquals(View.VISIBLE, MdmService.getInstance().getDetector().getProtectView().getVisibility());
    }

    /** An enrolled phone with the helper app installed. */
    private static Application enrolledWithHelper() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.mdmEnable(app);
        PackageInfo helper = new PackageInfo();
        helper.packageName = HelperReceiver.HELPER_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(helper);
        return app;
    }

    /** Whether the app started the helper's StartUpActivity (the screens started before it passed over). */
    private static boolean helperStarted(Application app) {
        Intent[] started = new Intent[1];
        return TestHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && HelperReceiver.HELPER_START_UP_ACTIVITY.equals(started[0].getComponent().getClassName()));
    }

    @Test
    public void installedHelperIsStarted() {
        Application app = enrolledWithHelper();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + HelperReceiver.HELPER_PACKAGE_NAME)));
        assertTrue(helperStarted(app));
    }

    /** O4 after a reboot the helper waits for the main app (API 26+): the MDM service's start on an enrolled phone starts it. */
    @Test
    public void mdmServiceStartStartsTheHelper() {
        Application app = enrolledWithHelper();
        Robolectric.buildService(MdmService.class).create().startCommand(0, 1);
        assertTrue(helperStarted(app));
    }

    /** L3 app switches before any policy are not timed; a blocked app's lock can't be swiped away and, once lifted, the app locks again when reopened. */
    @Test
    public void blockedAppStaysLockedAndLocksAgainWhenReopened() throws Exception {
        MdmAccessibilityService watcher = Robolectric.setupService(MdmAccessibilityService.class);
        inFront(watcher, "com.example.browser");
        inFront(watcher, "com.example.mail");
        String uid = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(uid)));
        FrameViewer lock = inFront(watcher, "com.example.newgame");
        assertFalse(lock.findViewById(ViewIds.unlockBtn).isEnabled());
        assertTrue(texts(lock).contains("사용할 수 없음"));

        toDevice("{cmd:35,executeId:2}"); // the guardian lifts the lock
        assertTrue(TestHost.waitFor(() -> lock.getVisibility() == View.GONE));
        inFront(watcher, "com.example.browser");
        assertEquals(View.VISIBLE, inFront(watcher, "com.example.newgame").getVisibility());
    }

    /** L3 the blocked app's lock left through an allowed app while the lock still fades: the blocked app, reopened, is locked again. */
    @Test
    public void blockedAppLocksAgainAfterTheLocksAllowedApp() {
        TestHost.install("com.kakao.talk", "KakaoTalk");
        String uid = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS.replace("whitePackages:[]", "whitePackages:[{packageName:'com.kakao.talk'}]")).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(uid)));
        MdmAccessibilityService watcher = Robolectric.setupService(MdmAccessibilityService.class);
        FrameViewer lock = inFront(watcher, "com.example.newgame");
        ShadowLooper.idleMainLooper();
        assertEquals("KakaoTalk", ((TextView) lock.findViewById(ViewIds.label1)).getText().toString());
        lock.findViewById(ViewIds.app1).performClick();
        assertEquals("com.kakao.talk", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(View.VISIBLE, inFront(watcher, "com.kakao.talk").getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, inFront(watcher, "com.example.newgame").getVisibility());
    }

    /** L5 the lock shows the time used today, each app's first use counted once, kept after a second policy on the same day; past midnight the new day starts at 0. */
    @Test
    public void todaysUseTimeIsShownKeptAndStartsAgainTheNextDay() {
        ((EmergencyApplication) RuntimeEnvironment.getApplication()).startServiceRemoteClient();
        String first = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(first)));
        MdmAccessibilityService watcher = Robolectric.setupService(MdmAccessibilityService.class);
        inFront(watcher, "com.example.browser");
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        inFront(watcher, "com.example.mail");
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        FrameViewer lock = inFront(watcher, "com.example.newgame");
        assertTrue(texts(lock), texts(lock).contains("0:15 / 2:00"));
        long used = MdmService.getInstance().getPolicy().getUseTimeMillis();

        String second = server.api().setMdmPolicy(deviceId, JsonParser.parseString(TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(deviceId).contains(second)));
        assertEquals(used, MdmService.getInstance().getPolicy().getUseTimeMillis());

        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // the phone's clock (the app's server time runs on it) past midnight
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        String today = DateUtils.getDateTime("yyyy. MM. dd", ServerTimeUtils.getMdmServerTimeCalendar(RuntimeEnvironment.getApplication()).getTime());
        assertTrue(TestHost.waitFor(() -> texts(lock).contains(today + "\n0:00 / 2:00")));
    }
}
