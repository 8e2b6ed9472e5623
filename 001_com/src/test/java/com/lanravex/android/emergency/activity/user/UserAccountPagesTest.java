package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import app.util.PrefUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.activity.UserManualActivity;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The user's own pages: A3 the intro guide, A11 logout and leaving, I3 the registration info, I4 editing it, M3 the manual, M4 the rating prompt and the vendor's site. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserAccountPagesTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, TestHost.nextStarted(screen)).setup().get();
    }

    private static PreferenceFragmentCompat settings() {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
    }

    @Test
    public void introGuideAtTheFirstLoginClosesOnlyFromItsLastPage() {
        Robolectric.buildActivity(UserLoginActivity.class).setup();
        IntroGuideActivity guide = open(IntroGuideActivity.class);
        guide.onBackPressed();
        assertFalse(guide.isFinishing());
        while (guide.findViewById(ViewIds.nextBtn).isEnabled()) {
            guide.findViewById(ViewIds.nextBtn).performClick();
        }
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void logoutAfterACancelEndsTheSession() throws Exception {
        TestHost.signIn("kim", "secret");
        String deviceId = DeviceSession.getDeviceId(app);
        String token = DeviceSession.getDeviceToken(app);
        PreferenceFragmentCompat fragment = settings();
        fragment.findPreference("userLogout").performClick();
        TestHost.pressAlert(android.R.id.button2);
        assertNotNull(DeviceSession.getDeviceToken(app));
        fragment.findPreference("userLogout").performClick();
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(() -> DeviceSession.getDeviceToken(app) == null));
        String reply = TestHost.call(server.get(), "/device/user/getRegisterInfo.do", "deviceId", deviceId, "token", token);
        assertNotEquals("success", JsonParser.parseString(reply).getAsJsonObject().get("result").getAsString());
    }

    @Test
    public void logoutTheServerMissesLeavesTheSettingsWithTheFailure() {
        TestHost.signIn("kim", "secret");
        PreferenceFragmentCompat fragment = settings();
        server.get().stop();
        fragment.findPreference("userLogout").performClick();
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(() -> app.getString(StringRes.src_a_us_failed_logout).equals(TestHost.alertShown())));
        assertFalse(fragment.requireActivity().isFinishing());
        assertNotNull(DeviceSession.getDeviceToken(app));
    }

    @Test
    public void anEmptyOrganisationListShowsThatThereIsNone() {
        TestHost.signIn("kim", "secret");
        PreferenceFragmentCompat fragment = settings();
        fragment.findPreference("orgSelect").performClick();
        assertTrue(TestHost.waitFor(() -> !TestHost.loadingShown()
                && fragment.getParentFragmentManager().findFragmentByTag("user_license_select_dialog_fragment") instanceof DialogFragment select
                && select.getDialog().findViewById(ViewIds.emptyView) != null
                && select.getDialog().findViewById(ViewIds.emptyView).getVisibility() == View.VISIBLE));
        assertNotEquals(app.getString(StringRes.src_f_usosd_failed_get_organization_list), TestHost.alertShown());
    }

    @Test
    public void leavingTheMembershipEndsTheAccount() {
        TestHost.signIn("kim", "secret");
        settings().findPreference("leaveMembership").performClick();
        TestHost.pressAlert(android.R.id.button1);
        String done = app.getString(StringRes.src_a_us_user_leave_success);
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle) != null
                && done.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText()))));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(DeviceSession.getDeviceToken(app));
        TestHost.signIn("kim", "secret");
        assertNull(DeviceSession.getDeviceToken(app));
    }
    @Test
    public void registrationInfoFromTheDrawerHeaderShowsTheUserAndThePlan() {
        server.api().grantLicense("kim", "basic_subscribe_1month", "베이직 (1개월)", 2, 1L << 30, 30);
        TestHost.signIn("kim", "secret");
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getHeaderView(0).findViewById(ViewIds.nameText).performClick();
        UserInfoActivity info = open(UserInfoActivity.class);
        TextView plan = info.findViewById(ViewIds.subsInfoText);
        assertTrue(TestHost.waitFor(() -> plan.getText().length() > 0));
        assertTrue(plan.getText().toString().startsWith("베이직 (1개월)"));
        assertTrue(((TextView) info.findViewById(ViewIds.nameText)).getText().toString().startsWith("김민지 ("));
    }

    @Test
    public void editOpenedFromTheInfoChangesTheNameItShows() throws Exception {
        TestHost.signIn("kim", "secret");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView name = info.findViewById(ViewIds.nameText);
        assertTrue(TestHost.waitFor(() -> name.getText().toString().startsWith("김민지 (")));
        name.performClick();
        Intent opened = TestHost.nextStarted(UserInfoEditActivity.class);
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, opened).setup().get();
        WebView web = edit.findViewById(ViewIds.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // the person fills the page's form; the page hands its answer to the app's bridge
        String page = TestHost.call(server.get(), url.substring(url.indexOf("/device/")), "userName", "김하늘");
        UserInfoEditActivity.JavascriptBridge bridge = (UserInfoEditActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("Android");
        bridge.onScriptResult("{\"result\":\"failure\",\"userName\":\"틀림\"}");
        bridge.onScriptResult(page.substring(page.indexOf("JSON.stringify(") + 15, page.indexOf("))</script>")));
        edit.onBackPressed();
        shadowOf(info).receiveResult(opened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(TestHost.waitFor(() -> name.getText().toString().startsWith("김하늘 (")));
    }

    @Test
    public void manualFromTheDrawerLoadsTheUsersManual() throws Exception {
        TestHost.signIn("kim", "secret");
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(ViewIds.manualAction, 0);
        UserManualActivity manual = open(UserManualActivity.class);
        WebView web = manual.findViewById(ViewIds.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/device/app/manual.do?defaultApp=user"));
        assertTrue(TestHost.page(web).contains("사용 설명서"));
    }

    @Test
    public void ratingPromptAWeekLaterOpensTheStore() {
        server.api().grantLicense("kim", "basic_subscribe_1month", "베이직 (1개월)", 2, 1L << 30, 30);
        TestHost.signIn("kim", "secret");
        Robolectric.buildActivity(UserMainActivity.class).setup();
        assertNull(TestHost.alertShown()); // the first time only starts the clock
        PrefUtils.put(app, "showStoreRatingTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        Robolectric.buildActivity(UserMainActivity.class).setup();
        assertEquals(app.getString(StringRes.src_a_um_rating_message, app.getString(StringRes.app_label)), TestHost.alertShown());
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((ViewGroup) custom.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), String.valueOf(nextView().getData()));
    }

    @Test
    public void adBannerOpensTheVendorsSite() {
        TestHost.signIn("kim", "secret");
        Robolectric.buildActivity(UserMainActivity.class).setup().get().findViewById(ViewIds.adImageView).performClick();
        assertEquals("vendor.example", nextView().getData().getHost());
    }

    private Intent nextView() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
