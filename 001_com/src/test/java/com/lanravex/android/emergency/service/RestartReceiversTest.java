package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.config.EmergencyApplication;
import com.lanravex.android.emergency.TestHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** N1 the user service comes back after a boot or an update, only for a signed-in user (or guardian). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class RestartReceiversTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    private Intent startedBy(String action) {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // what the start and the sign-in started
        }
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootAndUpdateStartTheUserService() {
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
        TestHost.signIn("kim", "secret");
        Intent boot = startedBy(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(UserMainService.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("bootCompleted", false));
        Intent update = startedBy(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(UserMainService.class.getName(), update.getComponent().getClassName());
        assertFalse(update.hasExtra("bootCompleted"));
    }

    @Test
    public void bootStartsTheServiceOfAGuardianOnlySession() throws Exception {
        TestHost.call(server.get(), "/device/receiver/register.do", "id", "lee", "password", "secret", "name", "lee", "linkType", "Z");
        TestHost.signInGuardian("lee", "secret");
        assertEquals(UserMainService.class.getName(), startedBy(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }
}
