package com.lanravex.android.emergency.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.navigation.NavigationView;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.TermsAgreementActivity;
import com.lanravex.android.emergency.activity.user.UserLoginActivity;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.host.ShadowGoogleSignIn;
import stubs.server.EmergencyServer;

/** A4 sign-in through the login screen, A1 the start that follows it and its update dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class SignInAndStartTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongPasswordKeepsNobodySignedIn() {
        TestHost.signIn("kim", "wrong");
        assertNull(DeviceSession.getDeviceToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void googleSignInOfAnUnknownAccountReachesTheTerms() {
        ShadowGoogleSignIn.setAccount("110248", "park@gmail.com", "박지민");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.findViewById(ViewIds.googleLogin).performClick();
        Intent[] signIn = new Intent[1];
        TestHost.waitFor(() -> (signIn[0] = TestHost.nextStarted(SignInHubActivity.class)) != null);
        // the person picks the account on Google's sign-in screen
        shadowOf(login).receiveResult(signIn[0], Activity.RESULT_OK, null);
        Intent[] terms = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (terms[0] = TestHost.nextStarted(TermsAgreementActivity.class)) != null));
        assertEquals("G", terms[0].getStringExtra("linkType"));
        assertEquals("110248", terms[0].getStringExtra("id"));
    }

    @Test
    public void signedInUserStartsOnTheFriendHome() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signIn("kim", "secret");
        // the token the server gave is kept encrypted and read back
        assertNotNull(DeviceSession.getDeviceToken(app));

        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        AtomicReference<String> next = new AtomicReference<>();
        TestHost.waitFor(() -> {
            android.content.Intent i = shadowOf(start).peekNextStartedActivity();
            next.set(i == null ? null : i.getComponent().getClassName());
            return i != null;
        });
        assertEquals(FriendAlarmMainActivity.class.getName(), next.get());
    }

    @Test
    public void newPhoneStartAsksThePermissionsThenHandsOnToTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        TestHost.waitFor(() -> shadowOf(start).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(start).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)));
        TestHost.waitFor(() -> !TestHost.allowAsked(start) && shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requiredVersionStopsTheStartAtItsUpdateDialog() {
        server.getApi().publishAppVersion("2.0", 2, 2, "안심구역 알림 개선", new byte[] {'P', 'K', 3, 4});
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        TestHost.waitFor(() -> TestHost.alertShown() != null);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.getString(StringRes.src_a_s_update_app_info, "2.0", 2, "<br/><br/>" + start.getString(StringRes.src_a_su_content) + ":<br/>안심구역 알림 개선"),
                TestHost.alertShown());
        // required: no "install later", only the download (the server has the file) or leaving
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(start.getString(StringRes.browser), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void requiredVersionAlreadyInstalledLeavesTheUpdateForLater() {
        server.getApi().publishAppVersion("2.0", 2, 1, "", new byte[] {'P', 'K', 3, 4});
        Robolectric.buildActivity(StartUpActivity.class).setup();
        TestHost.waitFor(() -> TestHost.alertShown() != null);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // the installed version 1 is the required one: "install later" stays
        assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void startMovesOnAfterAGarbageCollection() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the device's uuid is still being made...
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        WeakReference<Object> collected = new WeakReference<>(new Object());
        while (collected.get() != null) {
            System.gc(); // ...when a collection comes
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestHost.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(UserLoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newGuardianWithNoDeviceIsToldBeforeTheHome() {
        TestHost.signIn("kim", "secret");
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // the home's answer first (kim has no licence), not amid the integration's dialogs
        TestHost.waitFor(() -> "이용권이 없습니다. 이용권을 구매해 주세요.".equals(TestHost.alertShown()));
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getHeaderView(0).findViewById(ViewIds.userIntegrationBtn).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != asked);
        // the guardian mode is on: to the guardian side, through the start
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(main::isFinishing);
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class, TestHost.nextStarted(StartUpActivity.class)).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("사용자 정보가 없습니다.", ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(start::isFinishing);
        assertNotNull(TestHost.nextStarted(FriendAlarmMainActivity.class));
    }
}
