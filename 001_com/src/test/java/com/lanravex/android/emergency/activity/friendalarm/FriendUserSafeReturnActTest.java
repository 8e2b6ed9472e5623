package com.lanravex.android.emergency.activity.friendalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.PrefUtils;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.SearchPlaceDaumActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationAddActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.UserMainService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Safe return (E1), its destinations (E3) and the other place search (E4), on the Google map a user picks in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class FriendUserSafeReturnActTest {

    @Before
    public void signIn() throws Exception {
        TestHost.startServer().getApi().addUser("kim", "secret", "김민지");
        TestHost.signIn("kim", "secret");
        PrefUtils.put(RuntimeEnvironment.getApplication(), "selectOnMapMode", "GoogleMap");
    }

    @Test
    public void destinationIsSavedFromASearchedName() {
        FriendUserSafeReturnAct safeReturn = Robolectric.buildActivity(FriendUserSafeReturnAct.class).setup().get();
        TestHost.gpsAt(37.5665, 126.9780);
        EditText search = (EditText) safeReturn.getFragmentManager().findFragmentById(ViewIds.place_autocomplete_fragment).getView();
        search.setText("없는곳");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(safeReturn.getString(R.string.src_f_us_failed_search_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.reset();

        search.setText("강남역");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(safeReturn).clickMenuItem(ViewIds.saveDestAction);
        Intent add = shadowOf(safeReturn).getNextStartedActivityForResult().intent;
        UserDestinationAddActivity addScreen = Robolectric.buildActivity(UserDestinationAddActivity.class, add).setup().get();
        TextView address = addScreen.findViewById(R.id.userDestinationAddAddressText);
        assertTrue(TestHost.waitFor(() -> address.getText().length() > 0));
        ((EditText) addScreen.findViewById(R.id.userDestinationAddAliasEdit)).setText("회사");
        addScreen.findViewById(R.id.userDestinationAddSaveBtn).performClick();
        shadowOf(safeReturn).receiveResult(add, shadowOf(addScreen).getResultCode(), shadowOf(addScreen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(addScreen).getResultCode());
        assertEquals(1, EmergencyDatabaseDao.getUserDestinationCount(safeReturn, 37.4979502, 127.0276368));
        assertEquals(safeReturn.getString(R.string.src_a_um_saved_add_dest_point, "회사", "대한민국 서울특별시 강남구 강남대로 396"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void otherSearchAnswersThePlaceNameAndAddress() {
        SearchPlaceDaumActivity search = Robolectric.buildActivity(SearchPlaceDaumActivity.class).setup().get();
        // the search page's choice, as its button calls the bridge
        page(search).onPlaceSelected(37.4979502, 127.0276368, "서울 강남구 강남대로 396", "강남역");
        assertEquals("강남역", shadowOf(search).getResultIntent().getStringExtra("placeName"));
        assertEquals("서울 강남구 강남대로 396", shadowOf(search).getResultIntent().getStringExtra("placeAddress"));
    }

    @Test
    public void placeFromTheOtherSearchBecomesTheDestination() {
        FriendUserSafeReturnAct safeReturn = Robolectric.buildActivity(FriendUserSafeReturnAct.class).setup().get();
        TestHost.gpsAt(37.5665, 126.9780);
        safeReturn.findViewById(ViewIds.otherPlaceSearchBtn).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0); // the Daum search
        Intent asked = shadowOf(safeReturn).getNextStartedActivityForResult().intent;
        SearchPlaceDaumActivity search = Robolectric.buildActivity(SearchPlaceDaumActivity.class, asked).setup().get();
        page(search).onPlaceSelected(37.4979502, 127.0276368, "서울 강남구 강남대로 396", "강남역");
        shadowOf(safeReturn).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(37.4979502, safeReturn.getSelectedDestination().getLatitude(), 1e-7);
        assertEquals("대한민국 서울특별시 강남구 강남대로 396", safeReturn.getSelectedDestination().getFullAddress());
    }

    @Test
    public void safeReturnStartsWhereTheUserIs() {
        Application app = RuntimeEnvironment.getApplication();
        EmergencyDatabaseDao.insertReceiverDevice(app, "lee-phone", null, "이수진", "Pixel", null); // a friend on the list
        TestHost.startUserService();
        List<ReceiverMessage.ShareLocationMessage> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add((ReceiverMessage.ShareLocationMessage) intent.getSerializableExtra("message"));
            }
        }, new IntentFilter(UserMainService.ACTION_SEND_SAFE_RETURN_MESSAGE));
        FriendUserSafeReturnAct safeReturn = Robolectric.buildActivity(FriendUserSafeReturnAct.class).setup().get();
        TestHost.gpsAt(37.5665, 126.9780);
        EditText search = (EditText) safeReturn.getFragmentManager().findFragmentById(ViewIds.place_autocomplete_fragment).getView();
        search.setText("강남역");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        safeReturn.findViewById(ViewIds.startBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the background location notice
        assertTrue(TestHost.waitFor(() -> !sent.isEmpty()));
        assertEquals(37.5665, sent.get(0).getStartLocation().getLatitude(), 1e-6);
    }

    private static SearchPlaceDaumActivity.PlaceSelectBridge page(SearchPlaceDaumActivity search) {
        return (SearchPlaceDaumActivity.PlaceSelectBridge) shadowOf((WebView) search.findViewById(ViewIds.webView)).getJavascriptInterface("Android");
    }
}
