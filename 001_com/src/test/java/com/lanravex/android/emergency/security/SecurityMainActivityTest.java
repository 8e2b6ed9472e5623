package com.lanravex.android.emergency.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.provider.Settings;
import androidx.viewpager.widget.ViewPager;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import com.google.android.material.tabs.TabLayout;
import com.lanravex.android.emergency.TestHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** K2 the security screen: it asks for usage access first, then its tabs switch between app lock and file lock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class SecurityMainActivityTest {

    @Test
    public void asksForUsageAccessThenSwitchesTabs() throws Exception {
        TestHost.setUpHost();
        Application app = RuntimeEnvironment.getApplication();
        SecurityMainActivity asking = Robolectric.buildActivity(SecurityMainActivity.class).setup().get();
        assertEquals(app.getString(StringRes.src_a_sm_get_app_lock_permission_usage_access_msg), TestHost.alertShown());
        TestHost.pressAlert(android.R.id.button1);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(asking).getNextStartedActivityForResult().intent.getAction());

        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName()).setFirstTimeStamp(1).setLastTimeStamp(System.currentTimeMillis()).build());
        SecurityMainActivity security = Robolectric.buildActivity(SecurityMainActivity.class).setup().get();
        TabLayout tabs = security.findViewById(ViewIds.tabLayout);
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) security.findViewById(ViewIds.pager)).getCurrentItem());
        tabs.getTabAt(0).select();
        assertEquals(0, ((ViewPager) security.findViewById(ViewIds.pager)).getCurrentItem());
    }
}
