package com.lanravex.android.emergency.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.PrefUtils;
import com.google.android.material.navigation.NavigationView;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job H2: new notices are flagged until the list is seen; a popup notice opens once (on the user's home too, whose menu opens the drawer's screen), then stays away for its "don't show" interval. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class NoticePopupTest {
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    /** The app's start, until it hands on; whether it flags new notices. */
    private static boolean startFlagsNewNotices() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened before
        }
        Robolectric.buildActivity(StartUpActivity.class).setup();
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return PrefUtils.get(app).getBoolean("newNoticeSyncRequest", false);
    }

    @Test
    public void seenNoticeListIsNotNewOnTheNextStart() throws Exception {
        server.api().addNotice("점검 안내", "새벽 점검", false, 0);
        server.api().addNotice("요금 안내", "요금 변경", false, 0);
        TestHost.signIn("kim", "secret");
        assertTrue(startFlagsNewNotices());

        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(ViewIds.navigationView)).getMenu().performIdentifierAction(ViewIds.noticeAction, 0);
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, TestHost.nextStarted(NoticeActivity.class)).setup().get();
        WebView page = (WebView) ((ViewGroup) notices.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, TestHost.page(page).split("<li>", -1).length - 1);

        assertFalse(startFlagsNewNotices());
    }

    @Test
    public void popupNoticeShowsOnTheHomeWhoseMenuOpensTheDrawer() {
        server.api().addNotice("점검 안내", "새벽 점검", true, 0);
        TestHost.signIn("kim", "secret");
        startFlagsNewNotices();
        FriendAlarmMainActivity home = Robolectric.buildActivity(FriendAlarmMainActivity.class, TestHost.nextStarted(FriendAlarmMainActivity.class)).setup().get();
        assertEquals("점검 안내", TestHost.nextStarted(NoticeActivity.NoticeViewActivty.class).getStringExtra("title"));

        shadowOf(home).clickMenuItem(R.id.userMainMenuAction);
        assertNotNull(TestHost.nextStarted(UserMainActivity.class));
    }

    @Test
    public void seenPopupNoticeIsNotShownAgainWithinItsInterval() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PrefUtils.put(host, "showPopupNoticeInfo", "[{\"seq\":7,\"title\":\"점검 안내\",\"dontShowInterval\":1}]");

        assertTrue(UserMainActivity.showPopupNotice(host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(NoticeActivity.NoticeViewActivty.class.getName(), intent.getComponent().getClassName());
        assertEquals(7L, intent.getLongExtra("seq", 0));

        Robolectric.buildActivity(NoticeActivity.NoticeViewActivty.class, intent).setup().get().finish();

        assertFalse(UserMainActivity.showPopupNotice(host));
    }
}
