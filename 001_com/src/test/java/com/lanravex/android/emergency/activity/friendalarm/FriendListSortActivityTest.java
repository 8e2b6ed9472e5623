package com.lanravex.android.emergency.activity.friendalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.config.EmergencyApplication;
import app.model.FriendInfo;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** D3 the friend list: a friend's menu (its picture) dials the friend's first phone number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class FriendListSortActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void call(FriendListSortActivity list, int position) {
        RecyclerView friends = list.findViewById(R.id.friendlist);
        friends.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dialog_friend_list_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.getSupportFragmentManager().findFragmentByTag("bottomDialog").getView().findViewById(R.id.bottom_sheet_menu_item8).performClick();
    }

    @Test
    public void friendsMenuDialsItsFirstNumber() throws Exception {
        TestHost.setUpHost();
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-lee", null, "이보호", "Pixel", null);
        EmergencyDatabaseDao.insertReceiverDevice(app, "dev-park", null, "박친구", "Galaxy", null);
        FriendInfo lee = new FriendInfo();
        lee.setDeviceId("dev-lee");
        EmergencyDatabaseDao.updateReceviceDeviceLineNumber(app, lee, " , 010-1234-5678, 010-9999-0000");
        FriendListSortActivity list = Robolectric.buildActivity(FriendListSortActivity.class).setup().get();
        int leeAt = EmergencyDatabaseDao.getAllFriendList(app).get(0).getDeviceId().equals("dev-lee") ? 0 : 1;

        call(list, 1 - leeAt);
        assertEquals("등록된 전화번호가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        call(list, leeAt);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-1234-5678", dial.getDataString());
    }

    @Test
    public void scrollingTheListLeavesEachFriendsLocationShare() throws Exception {
        TestHost.setUpHost();
        for (int i = 0; i < 30; i++) {
            EmergencyDatabaseDao.insertReceiverDevice(app, "dev-" + i, null, "친구" + i, "Pixel", null);
        }
        String first = EmergencyDatabaseDao.getAllFriendList(app).get(0).getDeviceId();
        EmergencyDatabaseDao.updateMyLocationShare(app, first, false);
        FriendListSortActivity list = Robolectric.buildActivity(FriendListSortActivity.class).setup().get();
        RecyclerView friends = list.findViewById(R.id.friendlist);
        for (int i = 0; i < 10; i++) {
            friends.scrollBy(0, 400);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (FriendInfo friend : EmergencyDatabaseDao.getAllFriendList(app)) {
            assertEquals(friend.getDeviceId(), !friend.getDeviceId().equals(first), friend.isMyLocationShare());
        }
    }
}
