package com.lanravex.android.emergency.mdm.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelperAppTest {
    private static final String BASE = "com.lanravex.android.emergency.user";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startUpActivityStartsMainServiceAndFinishes() {
        ActivityController<StartUpActivity> c = Robolectric.buildActivity(StartUpActivity.class).create();
        assertTrue(c.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    private Intent packageIntent(String action, String pkg) {
        return new Intent(action, Uri.fromParts("package", pkg, null));
    }

    @Test
    public void mainServiceRestartsBaseServiceOnBasePackageChangesOnly() {
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, BASE));
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.other"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REPLACED, BASE));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(BASE, "com.lanravex.android.emergency.service.UserMainService"), started.getComponent());
        assertEquals("helper", started.getStringExtra("callType"));
    }

    @Test
    public void mainServiceRunsInTheForeground() {
        MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void activationActivityDisablesItself() {
        ActivityController<ActivationActivity> c = Robolectric.buildActivity(ActivationActivity.class).create();
        assertTrue(c.get().isFinishing());
        ComponentName cn = new ComponentName(app, ActivationActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(cn));
    }
}
