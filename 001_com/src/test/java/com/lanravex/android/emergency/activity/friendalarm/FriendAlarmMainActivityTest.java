package com.lanravex.android.emergency.activity.friendalarm;

import static org.junit.Assert.assertTrue;

import app.config.EmergencyApplication;
import app.naver.NaverMapFragment;
import com.lanravex.android.emergency.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** User home (friend alarm): the home screen opens on the friends' Naver map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class FriendAlarmMainActivityTest {

    @Test
    public void opensOnTheFriendsMap() {
        FriendAlarmMainActivity activity = Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.friendAlarmMapFrame) instanceof NaverMapFragment);
    }
}
