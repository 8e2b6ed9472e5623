package com.lanravex.android.emergency.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.config.EmergencyApplication;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.server.EmergencyServer;

/** A4 sign-in through the login screen, A1 the start that follows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class SignInAndStartTest {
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
    public void wrongPasswordKeepsNobodySignedIn() {
        TestHost.signIn("kim", "wrong");
        assertNull(DeviceSession.getDeviceToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void signedInUserStartsOnTheFriendHome() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signIn("kim", "secret");
        // the token the server gave is kept encrypted and read back
        assertNotNull(DeviceSession.getDeviceToken(app));

        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        AtomicReference<String> next = new AtomicReference<>();
        TestHost.waitFor(() -> {
            android.content.Intent i = shadowOf(start).peekNextStartedActivity();
            next.set(i == null ? null : i.getComponent().getClassName());
            return i != null;
        });
        assertEquals(FriendAlarmMainActivity.class.getName(), next.get());
    }
}
