package com.lanravex.android.emergency.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.SwitchPreference;
import app.config.EmergencyApplication;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.user.UserSettingsActivity;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubs.host.ShadowWearable;

/** B8 the watch bridge: the settings' watch switch turns on once the watch's app answers; the watch's SOS then opens the app's start with the watch's call, its cancel reaches the service; nothing while the switch is off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class WatchMessageServiceTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Test
    public void watchSwitchedOnInTheSettingsSendsAndCancelsTheSos() throws Exception {
        TestHost.signIn("kim", "secret");
        Application app = RuntimeEnvironment.getApplication();
        AtomicBoolean cancelled = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.set(true);
            }
        }, new IntentFilter(PublicBroadcastToaster.getPrivateAction(UserMainService.ACTION_EMERGENCY_CALL_CANCEL)));
        ShadowWearable.send("/emergency_call", "");
        assertNull(TestHost.nextStarted(StartUpActivity.class));

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        SwitchPreference watch = ((UserSettingsActivity.SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("watchConnectPopupEnable");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowWearable.received().contains("/emergency/checkAppInstalled checkAppInstalled"));
        ShadowWearable.send("/emergency/returnCheckAppInstalled", "true"); // the watch's app answers
        watch.performClick();
        assertTrue(watch.isChecked());

        ShadowWearable.send("/emergency_call", "");
        Intent start = TestHost.nextStarted(StartUpActivity.class);
        assertTrue(start.getBooleanExtra("playCall", false));
        assertEquals("W", start.getStringExtra("callType"));
        ShadowWearable.send("/emergency_cancel", "");
        assertTrue(TestHost.waitFor(cancelled::get));
    }
}
