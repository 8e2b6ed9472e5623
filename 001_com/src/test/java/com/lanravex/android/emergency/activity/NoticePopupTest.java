package com.lanravex.android.emergency.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.config.EmergencyApplication;
import app.util.PrefUtils;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job H2: a popup notice opens once; after it is seen it stays away for its "don't show" interval. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class NoticePopupTest {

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
