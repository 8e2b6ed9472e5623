package com.lanravex.android.emergency.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.TestHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** L1 enrolling this device in MDM: refused while no guardian is linked; then device admin, and the guardian's page; the lock shows a policy's time at once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class MdmSetupActivityTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Test
    public void enrolsOnceAGuardianIsLinked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.api().grantLicense("kim", "P1", "보호자 1명", 1, 1 << 20, 30);
        TestHost.signIn("kim", "secret");
        Robolectric.buildActivity(MdmSetupActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> app.getString(StringRes.src_a_mss_valid_service_empty_receiver).equals(TestHost.alertShown())));

        TestHost.addGuardian(server.get(), "park");
        // granted before on this phone: usage access, accessibility, battery, the overlay, the helper app
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName()).setFirstTimeStamp(1).setLastTimeStamp(System.currentTimeMillis()).build());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, app.getPackageName() + "/" + MdmAccessibilityService.class.getName());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo helper = new PackageInfo();
        helper.packageName = HelperReceiver.HELPER_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(helper);

        MdmSetupActivity setup = Robolectric.buildActivity(MdmSetupActivity.class).setup().get();
        // (a screen an earlier step started for result may still be on the host's list: passed over)
        Intent[] asked = new Intent[1];
        assertTrue(TestHost.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(setup).getNextStartedActivityForResult();
            asked[0] = next == null ? asked[0] : next.intent;
            return asked[0] != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(asked[0].getAction());
        }));
        Intent ask = asked[0];
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadowOf(setup).receiveResult(ask, Activity.RESULT_OK, null);

        assertTrue(DeviceSession.isMdmRegistered(app));
        assertEquals(MdmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(MdmService.class).create().startCommand(0, 1); // the service the app started, as the system starts it
        assertTrue(TestHost.page((WebView) setup.findViewById(ViewIds.webView)).contains("보호자가 이 기기를 관리합니다."));

        // the guardian's policy: the blocked game's lock shows its time at once
        TestHost.startUserService();
        String uid = server.api().setMdmPolicy(DeviceSession.getDeviceId(app), JsonParser.parseString(MdmCommandsTest.TWO_HOURS).getAsJsonObject());
        assertTrue(TestHost.waitFor(() -> server.api().getPolicyAcks(DeviceSession.getDeviceId(app)).contains(uid)));
        FrameViewer lock = MdmCommandsTest.inFront(Robolectric.setupService(MdmAccessibilityService.class), "com.example.newgame");
        assertTrue(MdmCommandsTest.texts(lock).contains("0:00 / 2:00"));
    }
}
