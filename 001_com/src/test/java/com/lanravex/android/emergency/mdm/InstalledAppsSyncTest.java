package com.lanravex.android.emergency.mdm;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.config.EmergencyApplication;
import app.util.BackgroundExecutor;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.server.EmergencyServer;

/** L2 the device's installed apps go up to the server, where its guardian's MDM page lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class InstalledAppsSyncTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "P1", "보호자 1명", 1, 1 << 20, 30);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installedAppsReachTheGuardiansPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signIn("kim", "secret");
        String deviceId = DeviceSession.getDeviceId(app);
        String guardianToken = TestHost.addGuardian(server, "park");

        // as MdmSetupActivity starts it when MDM is enabled
        AtomicBoolean uploaded = new AtomicBoolean();
        BackgroundExecutor.execute(new SyncTaskInstalledApplication(app, (task, success) -> uploaded.set(success), true));
        assertTrue(TestHost.waitFor(uploaded::get));
        String page = TestHost.call(server, "/device/receiver/mdm/installed/apps.do", "receiverId", "park", "token", guardianToken, "deviceId", deviceId);
        assertTrue(page, page.contains("(" + app.getPackageName() + ")"));
    }
}
