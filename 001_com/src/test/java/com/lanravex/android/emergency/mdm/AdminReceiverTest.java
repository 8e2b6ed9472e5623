package com.lanravex.android.emergency.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.text.Html;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import app.util.PrefUtils;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.service.UserMainService;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** L4 device-admin callbacks on an MDM device: a warning before it is turned off, the permissions sent to the guardian when it changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class AdminReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private UserMainService service;

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void warnsBeforeDisableAndReportsPermissionsToTheGuardian() throws Exception {
        AdminReceiver admin = new AdminReceiver();
        assertNull(admin.onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));
        server.api().grantLicense("kim", "premium", "프리미엄", 2, 1 << 20, 30);
        TestHost.signIn("kim", "secret");
        List<Integer> guardianGot = TestHost.newGuardian(server.get(), "mom");
        // the guardian list, opened from the drawer, keeps the guardians the MDM notices go to
        Robolectric.buildActivity(UserMainActivity.class).setup().get().onNavigationItemSelected(ViewIds.receiverManageAction);
        TestHost.waitFor(() -> PrefUtils.get(app).getString("receiversInfoJson", null) != null);
        DeviceSession.mdmEnable(app);
        service = TestHost.startUserService();

        assertEquals(Html.fromHtml(app.getString(StringRes.src_r_bda_disabled_device_admin_message)).toString(),
                String.valueOf(admin.onDisableRequested(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED))));
        admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        TestHost.waitFor(() -> guardianGot.contains(36));
        assertEquals(List.of(36), guardianGot);
    }
}
