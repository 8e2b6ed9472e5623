package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.WebViewActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverRegisterActivity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Accounts: A5 freeing a device slot, A7 the verified sign-up (and one the server refuses), A9 the guardian's sign-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class AccountScreensTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void oldPhoneDeletedThenLoginSucceeds() throws Exception {
        TestHost.call(server.get(), "/device/user/login.do", "linkType", "Z", "id", "kim", "password", "secret", "deviceId", "old-phone", "model", "Galaxy", "os", "Android 9");
        TestHost.signIn("kim", "secret");
        TestHost.pressAlert(android.R.id.button1);
        UserDeviceManageActivity manage = next(UserDeviceManageActivity.class);
        ListView list = manage.findViewById(ViewIds.listView);
        shadowOf(list).performItemClick(0);
        shadowOf(manage).clickMenuItem(ViewIds.deleteAction);
        TestHost.pressAlert(android.R.id.button1);
        TestHost.waitFor(() -> list.getCount() == 0);
        TestHost.pressAlert(android.R.id.button1);
        TestHost.signIn("kim", "secret");
        assertNotNull(DeviceSession.getDeviceToken(manage));
    }

    /** The terms (opened with the given intent) agreed, the identity verified as 이서준 on the server's page, and its result confirmed: the sign-up form. */
    private static UserRegisterActivity verifiedThroughTheTerms(Intent open) throws Exception {
        TermsAgreementActivity terms = Robolectric.buildActivity(TermsAgreementActivity.class, open).setup().get();
        for (int check : new int[]{ViewIds.serviceTermsCheckbox, ViewIds.privacyTermsCheckbox, ViewIds.locationTermsCheckbox, ViewIds.identityTermsCheckbox, ViewIds.ageCheckbox}) {
            terms.findViewById(check).performClick();
        }
        terms.findViewById(ViewIds.agreeButton).performClick();
        WebViewActivity web = next(WebViewActivity.class);
        WebViewActivity.JsBridge bridge = (WebViewActivity.JsBridge) shadowOf((WebView) web.findViewById(ViewIds.webview)).getJavascriptInterface("Android");
        // the verification page's button: its result with the token and request number the server issued
        Matcher issued = Pattern.compile("deviceAccessToken:'(\\w+)',reqNo:'(\\d+)'").matcher(TestHost.page(web.findViewById(ViewIds.webview)));
        assertTrue(issued.find());
        bridge.onScriptResult("{\"result\":\"success\",\"deviceAccessToken\":\"" + issued.group(1) + "\",\"reqNo\":\"" + issued.group(2)
                + "\",\"cdata\":{\"name\":\"이서준\",\"birthdate\":\"20000101\",\"gender\":\"M\"}}");
        TestHost.waitFor(web::isFinishing);
        next(VerificationResultActivity.class).findViewById(ViewIds.actionButton).performClick();
        return next(UserRegisterActivity.class);
    }

    @Test
    public void verifiedPersonRegistersAnAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserRegisterActivity register = verifiedThroughTheTerms(null);
        ((EditText) register.findViewById(R.id.userRegisterIdEdit)).setText("lee");
        register.findViewById(R.id.userRegisterBtn).performClick();
        assertFalse(register.isFinishing());
        assertEquals(register.getString(StringRes.src_a_ur_failed_register_user), ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.userRegisterPasswordEdit)).setText("pw1234!");
        register.findViewById(R.id.userRegisterBtn).performClick();
        TestHost.waitFor(register::isFinishing);
        TestHost.signIn("lee", "pw1234!");
        assertNotNull(DeviceSession.getDeviceToken(app));
    }

    @Test
    public void googleSignUpKeepsTheVerifiedName() throws Exception {
        Intent google = new Intent(RuntimeEnvironment.getApplication(), TermsAgreementActivity.class)
                .putExtra("linkType", "G").putExtra("id", "lee@gmail.com").putExtra("name", "Seojun Lee");
        UserRegisterActivity register = verifiedThroughTheTerms(google);
        assertEquals("이서준", ((EditText) register.findViewById(R.id.userRegisterNameEdit)).getText().toString());
    }

    @Test
    public void signUpTheServerRefusesShowsTheUsersMessage() {
        // a verification the server did not issue (an old one)
        Intent verified = new Intent(RuntimeEnvironment.getApplication(), UserRegisterActivity.class)
                .putExtra("name", "이서준").putExtra("reqNo", "1").putExtra("deviceAccessToken", "old");
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class, verified).setup().get();
        ((EditText) register.findViewById(R.id.userRegisterIdEdit)).setText("lee");
        ((EditText) register.findViewById(R.id.userRegisterPasswordEdit)).setText("pw1234!");
        register.findViewById(R.id.userRegisterBtn).performClick();
        TestHost.waitFor(() -> TestHost.alertShown() != null);
        assertEquals(register.getString(StringRes.src_a_ur_failed_register_user), TestHost.alertShown());
    }

    @Test
    public void guardianSignsUpWithAGoodId() throws Exception {
        ReceiverRegisterActivity register = guardianSignUpFilledIn("9guard", "박보호", "pw1234!x", "pw1234!x", "park", "mail.com");
        register.findViewById(ViewIds.nextBtn).performClick();
        assertEquals(register.getString(StringRes.src_a_rr_id_desc), TestHost.alertShown());
        TestHost.pressAlert(android.R.id.button1);
        ((EditText) register.findViewById(ViewIds.idEdit)).setText("guard");
        register.findViewById(ViewIds.nextBtn).performClick();
        TestHost.waitFor(() -> TestHost.alertShown() != null);
        assertEquals(register.getString(StringRes.src_a_rr_completed_regist_receiver), TestHost.alertShown());
        assertNotNull(TestHost.extras(TestHost.call(server.get(), "/device/receiver/login.do", "linkType", "Z", "id", "guard", "password", "pw1234!x")).get("token"));
    }

    @Test
    public void guardianSignUpSendsTheCaptchaAnswer() throws Exception {
        ReceiverRegisterActivity register = guardianSignUpFilledIn("guard", "박보호", "pw1234!x", "pw1234!x", "park", "mail.com", "00000x");
        // an answer that is not the image's: the server checks it and refuses
        register.findViewById(ViewIds.nextBtn).performClick();
        TestHost.waitFor(() -> TestHost.alertShown() != null);
        assertEquals(register.getString(StringRes.not_match_captcha), TestHost.alertShown());
    }

    /** the guardian sign-up with every term agreed and its fields in order: id, name, password twice, e-mail, then the captcha */
    private static ReceiverRegisterActivity guardianSignUpFilledIn(String... fields) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ReceiverRegisterActivity register = Robolectric.buildActivity(ReceiverRegisterActivity.class).setup().get();
        int[] checks = {ViewIds.termsOfServiceCheckbox, ViewIds.termsOfPrivacyCheckbox, ViewIds.termsOfLocationCheckbox, ViewIds.termsOfPaymentCheckbox};
        for (int check : checks) {
            ((android.widget.CheckBox) register.findViewById(check)).setChecked(true);
        }
        int[] edits = {ViewIds.idEdit, ViewIds.nameEdit, ViewIds.passwordEdit, ViewIds.passwordConfirmEdit, ViewIds.email1Edit, ViewIds.email2Edit, ViewIds.captchaEdit};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) register.findViewById(edits[i])).setText(fields[i]);
        }
        return register;
    }
}
