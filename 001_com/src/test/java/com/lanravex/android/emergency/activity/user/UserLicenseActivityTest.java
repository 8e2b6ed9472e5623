package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.webkit.HaWebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** J2 the licence plan page: the licence screen's plan menu opens the server's page, whose close() closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserLicenseActivityTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Test
    public void planMenuOpensThePlanPage() throws Exception {
        TestHost.signIn("kim", "secret");
        UserLicenseActivity license = Robolectric.buildActivity(UserLicenseActivity.class).setup().get();
        shadowOf(license).clickMenuItem(ViewIds.planAction);
        Intent intent = shadowOf(license).getNextStartedActivity();
        UserLicenseActivity.LicensePlanWebViewActivty plan = Robolectric.buildActivity(UserLicenseActivity.LicensePlanWebViewActivty.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) plan.findViewById(ViewIds.webView));
        assertEquals(System.getProperty("emergency.httpUrl") + "/res/html/license_view.html", web.getLastLoadedUrl());
        Object bridge = web.getJavascriptInterface(HaWebView.JAVASCRIPT_BRIDGE_NAME);
        bridge.getClass().getMethod("close").invoke(bridge);
        assertTrue(plan.isFinishing());
    }
}
