package com.lanravex.android.emergency.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Html;
import android.view.MenuItem;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.snackbar.SnackbarContentLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.robolectric.shadows.ShadowDialog;
import stubs.host.ExternalStorageDocuments;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;
import app.util.KeyStoreCrypto;
import com.github.chrisbanes.photoview.PhotoView;
import com.lanravex.android.emergency.mdm.MdmAccessibilityService;
import java.lang.reflect.Method;
import java.util.HashMap;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import androidx.viewpager.widget.ViewPager;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.google.android.material.tabs.TabLayout;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import java.util.concurrent.TimeUnit;

/**
 * K1 entering the security area: the server's file-lock key, then a PIN (registered, then verified); K2 the security
 * screen: it asks for usage access first, then its tabs switch between app lock and file lock; K3 app lock: the apps
 * chosen are locked when they come to the front, the PIN lets one through; K5 security settings: a new PIN after the
 * current one; K4 file lock: a folder picked in the document picker is locked, a locked photo restored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class SecurityMainActivityTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    /** Each PIN typed on the PIN screen's keypad and confirmed. */
    private static <T> T enterPin(T screen, String... pins) {
        int[] digits = {ViewIds.number0, ViewIds.number1, ViewIds.number2, ViewIds.number3, ViewIds.number4, ViewIds.number5, ViewIds.number6, ViewIds.number7, ViewIds.number8, ViewIds.number9};
        for (String pin : pins) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a wrong PIN's shake is over
            for (char c : pin.toCharArray()) {
                find(screen, digits[c - '0']).performClick();
            }
            find(screen, ViewIds.ok).performClick();
        }
        return screen;
    }

    private static View find(Object screen, int id) {
        return screen instanceof View ? ((View) screen).findViewById(id) : ((Activity) screen).findViewById(id);
    }

    private static PasswordActivity pinScreen() {
        Intent started = TestHost.nextStarted(PasswordActivity.class);
        assertNotNull(started);
        return Robolectric.buildActivity(PasswordActivity.class, started).setup().get();
    }

    /** Kim signs in and enters the security area: the server's file-lock key, then the PIN 1234 registered. */
    private static PasswordActivity registerPin(Application app) {
        TestHost.signIn("kim", "secret");
        Robolectric.buildActivity(UserMainActivity.class, new Intent(app, UserMainActivity.class).putExtra("redirectSecurityMain", true)).setup();
        assertTrue(TestHost.waitFor(() -> FileLockUtils.getFileLockKey(app) != null));
        return enterPin(pinScreen(), "1234", "1234");
    }

    /** The usage access the security screen asks for, given in the settings. */
    private static void grantUsageAccess(Application app) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName()).setFirstTimeStamp(1).setLastTimeStamp(System.currentTimeMillis()).build());
    }

    @Test
    public void entersWithTheServersKeyAndAPin() {
        Application app = RuntimeEnvironment.getApplication();
        PasswordActivity register = registerPin(app);
        assertTrue(register.isFinishing() && DeviceSession.isSecurityEnable(app));

        Intent security = new Intent(app, UserMainActivity.class).putExtra("redirectSecurityMain", true);
        Robolectric.buildActivity(UserMainActivity.class, security).setup();
        PasswordActivity verify = enterPin(pinScreen(), "9999");
        assertFalse(verify.isFinishing());
        enterPin(verify, "1234");
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    private static View lockScreen(ShadowWindowManagerImpl windows) {
        return windows.getViews().stream().filter(v -> v instanceof LockScreenView && v.getVisibility() == View.VISIBLE).findFirst().orElse(null);
    }

    @Test
    public void locksTheChosenAppsInFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.setSecurityEnable(app, KeyStoreCrypto.encrypt(app, "AliasDeviceToken", "1234"));
        TestHost.install("com.example.bank", "Bank");
        TestHost.install("com.example.game", "Game");
        TestHost.install("com.example.mail", "Mail");
        SearchApplicationListActivity search = Robolectric.buildActivity(SearchApplicationListActivity.class, new Intent().putExtra("addPackages", new HashMap<>())).setup().get();
        ListView list = search.findViewById(ViewIds.listView);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() >= 3));
        for (String label : new String[]{"Bank", "Game", "Game", "Mail"}) { // Game picked by mistake, then unpicked
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (label.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(ViewIds.label)).getText().toString())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        search.findViewById(ViewIds.saveBtn).performClick();
        assertTrue(TestHost.waitFor(search::isFinishing));

        ShadowSettings.setCanDrawOverlays(true);
        MdmAccessibilityService watcher = Robolectric.setupService(MdmAccessibilityService.class);
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(watcher);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class));
        for (String front : new String[]{"com.example.game", "com.example.mail"}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(front);
            watcher.onAccessibilityEvent(event);
            ShadowLooper.idleMainLooper();
            assertEquals(front.endsWith("mail"), lockScreen(windows) != null);
        }
        enterPin(lockScreen(windows), "1234");
        assertTrue(TestHost.waitFor(() -> lockScreen(windows) == null));
    }

    @Test
    public void settingsChangeThePin() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.setSecurityEnable(app, KeyStoreCrypto.encrypt(app, "AliasDeviceToken", "1234"));
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SecuritySettingsActivity.SettingsFragment fragment = (SecuritySettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        fragment.findPreference("securityPasswordType").callChangeListener("Pin");
        PasswordActivity verify = enterPin(pinScreen(), "9999", "1234");
        shadowOf(settings).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        enterPin(pinScreen(), "5678", "5678");
        assertEquals("5678", FileLockUtils.getPin(app));
    }

    /** K5 the settings screen turned: rebuilt by the system, its settings still there. */
    @Test
    public void settingsSurviveTurning() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.setSecurityEnable(app, KeyStoreCrypto.encrypt(app, "AliasDeviceToken", "1234"));
        ActivityController<SecuritySettingsActivity> settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        settings.recreate();
        ShadowLooper.idleMainLooper();
        assertNotNull(settings.get().getSupportFragmentManager().findFragmentByTag("settings_fragment"));
    }

    @Test
    public void asksForUsageAccessThenSwitchesTabs() throws Exception {
        TestHost.setUpHost();
        Application app = RuntimeEnvironment.getApplication();
        SecurityMainActivity asking = Robolectric.buildActivity(SecurityMainActivity.class).setup().get();
        assertEquals(app.getString(StringRes.src_a_sm_get_app_lock_permission_usage_access_msg), TestHost.alertShown());
        TestHost.pressAlert(android.R.id.button1);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(asking).getNextStartedActivityForResult().intent.getAction());

        grantUsageAccess(app);
        SecurityMainActivity security = Robolectric.buildActivity(SecurityMainActivity.class).setup().get();
        TabLayout tabs = security.findViewById(ViewIds.tabLayout);
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) security.findViewById(ViewIds.pager)).getCurrentItem());
        tabs.getTabAt(0).select();
        assertEquals(0, ((ViewPager) security.findViewById(ViewIds.pager)).getCurrentItem());
    }

    /** The first view of that type in the view. */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The security screen's file-lock tab, its terms accepted once (the accessibility settings declined). */
    private static SecurityMainActivity fileLockTab(Application app) {
        grantUsageAccess(app);
        SecurityMainActivity security = Robolectric.buildActivity(SecurityMainActivity.class).setup().get();
        TestHost.pressAlert(android.R.id.button2); // not the accessibility settings now
        ((TabLayout) security.findViewById(ViewIds.tabLayout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        Dialog terms = ShadowDialog.getLatestDialog();
        CheckBox agree = first(terms.getWindow().getDecorView(), CheckBox.class);
        if (terms.isShowing() && agree != null) {
            agree.setChecked(true);
            TestHost.pressAlert(android.R.id.button1);
        }
        return security;
    }

    private static View fileList(SecurityMainActivity security) {
        return security.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FileLockFragment).findFirst().get().getView();
    }

    /** The add menu's item (file or folder), the document the person picks, the count the lock dialog shows and its lock pressed; the message shown when done. */
    private static String lockPicked(SecurityMainActivity security, int menuItem, String action, Uri picked, String counted) {
        Application app = RuntimeEnvironment.getApplication();
        fileList(security).findViewById(ViewIds.addBtn).performClick();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class));
        ListView menu = first(windows.getViews().get(windows.getViews().size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == menuItem) {
                menu.performItemClick(null, i, i);
            }
        }
        Intent picker = shadowOf(security).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(security).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        String intro = Html.fromHtml(app.getString(StringRes.src_a_fli_generate_file_lock_info_msg)).toString();
        assertTrue(TestHost.waitFor(() -> intro.equals(TestHost.alertShown())));
        TestHost.pressAlert(android.R.id.button1);
        AlertDialog generate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(counted, ((TextView) generate.findViewById(ViewIds.fileInfoText)).getText().toString());
        generate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View screen = security.getWindow().getDecorView();
        assertTrue(TestHost.waitFor(() -> first(screen, SnackbarContentLayout.class) != null));
        return first(screen, SnackbarContentLayout.class).getMessageView().getText().toString();
    }

    /** K4 a folder picked in the system's document picker (the host's external-storage documents provider) is counted and locked by the bound SecurityService. */
    @Test
    public void locksAFolderPickedThroughTheDocumentsProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerPin(app);
        File folder = new File(Environment.getExternalStorageDirectory(), "Docs");
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "secret a".getBytes());
        Files.write(new File(folder, "b.txt").toPath(), "secret b".getBytes());
        SecurityMainActivity security = fileLockTab(app);
        assertEquals("폴더 1개, 파일 2개의 잠금을(를) 완료했습니다.", lockPicked(security, ViewIds.addDirectoryAction, Intent.ACTION_OPEN_DOCUMENT_TREE,
                DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Docs"), "폴더 1개, 파일 2개"));
    }

    /** The labels of the file-lock list's rows. */
    private static String rows(SecurityMainActivity security) {
        ListView list = first(fileList(security), ListView.class);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(ViewIds.label)).getText()).append('\n');
        }
        return labels.toString();
    }

    /** The locked photo's row opened: the viewer shows its picture, decrypted by the app's Glide module. */
    private static void opensPhoto(SecurityMainActivity security) {
        assertTrue(TestHost.waitFor(() -> rows(security).contains("photo.jpg")));
        ListView list = first(fileList(security), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("photo.jpg".equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(ViewIds.label)).getText().toString())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent viewer = TestHost.nextStarted(FileLockImageViewerActivity.class);
        PhotoView photo = Robolectric.buildActivity(FileLockImageViewerActivity.class, viewer).setup().get().findViewById(ViewIds.image);
        assertTrue(TestHost.waitFor(() -> photo.getDrawable() != null));
        assertEquals(64 * photo.getDrawable().getIntrinsicHeight(), 48 * photo.getDrawable().getIntrinsicWidth()); // the 64 x 48 photo, fitted
    }

    /** K4 a photo is locked (with its thumbnail) and opens in the viewer; with the app's database gone (reinstalled), it is listed for restore and restored. */
    @Test
    public void restoresALockedPhotoAfterTheDatabaseIsGone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerPin(app);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        SecurityMainActivity security = fileLockTab(app);
        assertEquals("photo.jpg 잠금을(를) 완료했습니다.", lockPicked(security, ViewIds.addFileAction, Intent.ACTION_OPEN_DOCUMENT,
                DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:DCIM/photo.jpg"), "폴더 0개, 파일 1개"));
        opensPhoto(security);

        app.deleteDatabase("smartcity.db"); // the app reinstalled: the vault on the storage stays
        SecurityMainActivity again = fileLockTab(app);
        String restorable = app.getString(StringRes.src_v_fl_possible_restore_file, "image/jpeg");
        assertTrue(TestHost.waitFor(() -> rows(again).contains(restorable)));
        ListView list = first(fileList(again), ListView.class);
        list.performItemClick(null, 0, 0);
        TestHost.pressAlert(android.R.id.button1);
        Intent restore = shadowOf(again).getNextStartedActivityForResult().intent;
        FileLockRestoreActivity restoring = Robolectric.buildActivity(FileLockRestoreActivity.class, restore).setup().get();
        ShadowLooper.idleMainLooper();
        restoring.findViewById(ViewIds.restoreBtn).performClick();
        TestHost.pressAlert(android.R.id.button1);
        assertTrue(TestHost.waitFor(restoring::isFinishing));
        shadowOf(again).receiveResult(restore, shadowOf(restoring).getResultCode(), shadowOf(restoring).getResultIntent());
        opensPhoto(again);
    }
}
