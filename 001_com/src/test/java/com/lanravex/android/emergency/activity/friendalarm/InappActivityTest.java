package com.lanravex.android.emergency.activity.friendalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.config.EmergencyApplication;
import app.config.ViewIds;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.UserLicenseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J4 the billing test screen: with nothing bought (the billing answers unpaid) a purchase finds no plan; the one-time button opens the licence screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class InappActivityTest {

    @Test
    public void buyingFindsNoPlanAndOpensTheLicenceScreen() throws Exception {
        TestHost.setUpHost();
        InappActivity screen = Robolectric.buildActivity(InappActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(ViewIds.buyAlwaysButton).performClick();
        assertEquals("mSkuDetailsList is 0", ShadowToast.getTextOfLatestToast());
        screen.findViewById(ViewIds.buyOnceButton).performClick();
        assertEquals(UserLicenseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
