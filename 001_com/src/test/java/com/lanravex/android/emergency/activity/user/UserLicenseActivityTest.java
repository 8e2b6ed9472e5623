package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import app.config.EmergencyApplication;
import android.widget.EditText;
import app.config.ViewIds;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lanravex.android.emergency.activity.BarCodeScannerActivity;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.webkit.HaWebView;
import androidx.appcompat.app.AlertDialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** J2 the licence plan page: the licence screen's plan menu opens the server's page, whose close() closes it; J3 the coupon QR scanner. */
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

    @Test
    public void couponScannerTakesOnlyTheCouponPattern() throws Exception {
        TestHost.signIn("kim", "secret");
        UserLicenseActivity license = Robolectric.buildActivity(UserLicenseActivity.class).setup().get();
        license.findViewById(ViewIds.couponBtn).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent scan = shadowOf(license).getNextStartedActivityForResult().intent;
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, scan).setup().get();
        EditText coupon = ShadowDialog.getLatestDialog().findViewById(ViewIds.value);
        for (String code : new String[]{"https://example.org/promo/ZZZ9", "sosea://user/coupon/AB12"}) {
            scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
            if (scanner.isFinishing()) { // its result goes back to the licence screen
                shadowOf(license).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            }
            assertEquals(code.startsWith("sosea") ? "AB12" : "", coupon.getText().toString());
        }
    }
}
