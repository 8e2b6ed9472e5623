package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import androidx.preference.PreferenceFragmentCompat;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.EmergencyServer;

/** A4 the login screen without a captcha row until the server asks for one; M1 the settings screen and its pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class LoginAndSettingsTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginWithAnEmptyThenAFilledPasswordReachesTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(ViewIds.idEdit)).setText("kim");
        login.findViewById(ViewIds.loginBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(DeviceSession.getDeviceToken(app));

        ((EditText) login.findViewById(ViewIds.passwordEdit)).setText("secret");
        login.findViewById(ViewIds.loginBtn).performClick();
        assertTrue(TestHost.waitFor(() -> DeviceSession.getDeviceToken(app) != null));
    }

    @Test
    public void settingsShowThePickersSummaries() {
        TestHost.signIn("kim", "secret");
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        assertEquals("10분", String.valueOf(fragment.findPreference("safeAreaCheckCycleTime").getSummary()));
        assertEquals("3회", String.valueOf(fragment.findPreference("beginEmergencyCallWidgetCount").getSummary()));
    }
}
