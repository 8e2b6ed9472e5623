package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertNotNull;

import app.config.EmergencyApplication;
import app.config.ViewIds;
import com.google.android.material.navigation.NavigationView;
import com.lanravex.android.emergency.TestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.server.EmergencyServer;

/** The user's main screen: its drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserMainActivityTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
        TestHost.signIn("kim", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawerSettingsOpensTheSettingsScreen() {
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        NavigationView nav = main.findViewById(ViewIds.navigationView);
        nav.getMenu().performIdentifierAction(ViewIds.settingsAction, 0); // the drawer's settings item
        assertNotNull(TestHost.nextStarted(UserSettingsActivity.class));
    }
}
