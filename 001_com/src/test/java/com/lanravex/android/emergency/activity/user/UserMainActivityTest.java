package com.lanravex.android.emergency.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.AppHelper;
import app.util.DeviceSession;
import app.util.IntentLauncher;
import app.util.PrefUtils;
import com.google.android.material.navigation.NavigationView;
import com.lanravex.android.emergency.TestHost;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.EmergencyServer;

/**
 * The user's main screen: its drawer; and its jobs that go through the server: D1 the guardian list, B3 the text
 * report to the guardians' numbers, I5 the profile picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class UserMainActivityTest {
    private EmergencyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
        server.getApi().grantLicense("kim", "basic_subscribe_1month", "베이직 (1개월)", 2, 1L << 30, 30);
        PrefUtils.put(RuntimeEnvironment.getApplication(), "uuid", "kim-phone"); // the device id the start keeps, sent at each sign-in
        TestHost.signIn("kim", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static UserMainActivity openDrawerItem(int item) {
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(item, 0);
        return main;
    }

    /** A guardian's phone (id, name, number) signs up and links itself to the signed-in user's device. */
    private void linkGuardian(String id, String name, String lineNumber) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.call(server, "/device/receiver/register.do", "id", id, "name", name, "password", "pw", "email", id + "@example.com", "lineNumber", lineNumber);
        String token = TestHost.extras(TestHost.call(server, "/device/receiver/login.do", "linkType", "Z", "id", id, "password", "pw")).get("token").getAsString();
        TestHost.linkGuardian(server, DeviceSession.getDeviceId(app), DeviceSession.getDeviceToken(app), id, token);
    }

    @Test
    public void drawerSettingsOpensTheSettingsScreen() {
        openDrawerItem(ViewIds.settingsAction);
        assertNotNull(TestHost.nextStarted(UserSettingsActivity.class));
    }

    @Test
    public void guardianListShowsTheLinkedGuardian() throws Exception {
        linkGuardian("mom", "엄마", "01012345678");
        UserMainActivity main = openDrawerItem(ViewIds.receiverManageAction);
        assertTrue(TestHost.waitFor(() -> main.findViewById(ViewIds.listView) != null && ((ListView) main.findViewById(ViewIds.listView)).getCount() > 0));
        ListView list = main.findViewById(ViewIds.listView);
        assertEquals("엄마", ((UserReceiverManageFragment.UserReceiverVo) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void textReportGoesToTheGuardiansNumber() throws Exception {
        linkGuardian("mom", "엄마", "01012345678");
        TestHost.signIn("kim", "secret"); // the sign-in keeps the guardians the server gives
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        for (String words : new String[] {"도와주세요", "아직 위험해요"}) { // the second report goes to the number once, too
            ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(ViewIds.textReportAction, 0);
            assertTrue(TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("text_report_dialog_fragment") != null));
            AlertDialog report = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("text_report_dialog_fragment")).getDialog();
            ((EditText) report.findViewById(ViewIds.messageEdit)).setText(words);
            report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("text_report_dialog_fragment") == null);
        }
        assertEquals("01012345678", TextReportDialogFragment.getSMSMember());
    }

    /** The phone's gallery: one picture, as MediaStore answers a picked image's file. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {picture.getPath()});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void profilePictureFromTheGalleryIsUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Gallery.picture = new File(app.getCacheDir(), "me.png");
        try (OutputStream out = new FileOutputStream(Gallery.picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        IntentLauncher.startActivityPicImage(main, 4); // the profile picture's "갤러리" menu item (androidx PopupMenu has no shadow)
        Intent pick;
        do {
            pick = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_PICK.equals(pick.getAction()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        // kept on the phone once the server has taken it
        assertTrue(TestHost.waitFor(() -> AppHelper.getProfileFile(app, 2).exists()));
    }

    @Test
    public void invitationStaysOpenForAUserWithoutGuardianMode() {
        openDrawerItem(ViewIds.invitationAction);
        UserInvitationActivity invitation = Robolectric.buildActivity(UserInvitationActivity.class, TestHost.nextStarted(UserInvitationActivity.class)).setup().get();
        assertFalse(invitation.isFinishing());
    }

    @Test
    public void notificationPromptSurvivesTurningTheScreen() {
        // notifications turned off for the app: the main screen asks for them
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<UserMainActivity> main = Robolectric.buildActivity(UserMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("startup_app_alarm"));
        main.recreate();
        ShadowLooper.idleMainLooper();
        DialogFragment prompt = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("startup_app_alarm");
        assertTrue(prompt.getDialog().isShowing());
    }
}
