package com.lanravex.android.emergency.activity.user.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.service.ReceiverMainService;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.EmergencyServer;

/** With a guardian signed in: R1 the guardian's main screen (default build), C1 the SOS popup on the server's 21002, its lines filled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class GuardianScreensTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.call(server, "/device/receiver/register.do", "id", "lee", "password", "secret", "name", "이서준");
        TestHost.signInGuardian("lee", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guardianMainScreenOpensWithItsMenu() {
        ReceiverMainActivity main = Robolectric.buildActivity(ReceiverMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) main.findViewById(ViewIds.toolbar)).getMenu();
        assertNotNull(menu.findItem(ViewIds.emergencyCallConnecteAction));
        assertFalse(main.isFinishing());
    }

    @Test
    public void sosPopupOpensWithItsLines() throws Exception {
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "p1", "1인", 1, 1 << 20, 30);
        String token = TestHost.extras(TestHost.call(server, "/device/user/login.do", "linkType", "Z", "id", "kim", "password", "secret",
                "deviceId", "dev-kim", "model", "Pixel", "os", "Android")).get("token").getAsString();
        TestHost.linkGuardian(server, "dev-kim", token, "lee", DeviceSession.getReceiverToken(RuntimeEnvironment.getApplication()));
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        TestHost.startUserService();

        TestHost.call(server, "/device/emergency/call.do", "deviceId", "dev-kim", "token", token, "callType", "P", "callMessage", "");
        AtomicReference<Intent> popup = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> popup.updateAndGet(i -> i != null ? i : TestHost.nextStarted(ReceiverEmergencyCallMessageDialogActivity.class)) != null));
        Robolectric.buildActivity(ReceiverEmergencyCallMessageDialogActivity.class, popup.get()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(ViewIds.dialog_user)).getText().toString().endsWith("님의 긴급알림"));
        assertEquals("긴급알림이 발생했습니다.", ((TextView) dialog.findViewById(ViewIds.dialog_message)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(ViewIds.dialog_time)).getText().toString().isEmpty());
    }
}
