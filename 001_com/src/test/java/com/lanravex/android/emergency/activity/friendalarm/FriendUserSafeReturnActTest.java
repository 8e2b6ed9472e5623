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
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import app.util.PrefUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.SearchPlaceDaumActivity;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationAddActivity;
import com.lanravex.android.emergency.activity.user.UserInvitationActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.UserMainService;
import java.util.ArrayList;
import java.util.List;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.service.ReceiverMainService;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.EmergencyServer;

/** Safe return (E1), its destinations (E3) and the other place search (E4), on the Google map a user picks in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class FriendUserSafeReturnActTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EmergencyServer server;

    @Before
    public void signIn() throws Exception {
        server = TestHost.startServer();
        server.getApi().addUser("kim", "secret", "김민지");
        TestHost.signIn("kim", "secret");
        PrefUtils.put(app, "selectOnMapMode", "GoogleMap");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void safeReturnSendsItsMessagesToALinkedGuardian() throws Exception {
        BlockingQueue<String> atLee = new LinkedBlockingQueue<>();
        String lee = leeGuardsKim(atLee);
        link(lee, "dev-lee", "receiverId=kim&token=" + DeviceSession.getReceiverToken(app));
        // the app's start syncs the friends and their guardian ids
        Robolectric.buildActivity(StartUpActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> !EmergencyDatabaseDao.getAllFriendList(app).isEmpty() && EmergencyDatabaseDao.getAllFriendList(app).get(0).getReceiverId() != null));
        TestHost.startUserService();
        assertSafeReturnReaches(atLee);
    }

    @Test
    public void friendApprovedAfterTheStartGetsTheSafeReturn() throws Exception {
        BlockingQueue<String> atLee = new LinkedBlockingQueue<>();
        String lee = leeGuardsKim(atLee);
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1); // kim's guardian side on the broker
        TestHost.startUserService();
        // kim opens lee's invitation link, lee approves: the friend comes in while the app runs
        String cert = post("/device/user/receiver/registerCertNumber.do", lee).get("certNumber").getAsString();
        Robolectric.buildActivity(UserInvitationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/invite?iv=" + cert))).setup();
        assertTrue(TestHost.waitFor(() -> TestHost.alertShown() != null));
        post("/device/user/receiver/approvedCertNumber.do", lee + "&certNumber=" + cert);
        assertTrue(TestHost.waitFor(() -> !EmergencyDatabaseDao.getAllFriendList(app).isEmpty()));
        assertSafeReturnReaches(atLee);
    }

    /** lee and kim (this app) each turn the guardian side on (the invitation flow's calls) and lee guards kim; lee's phone puts what it gets in the queue. Lee's device fields. */
    private String leeGuardsKim(BlockingQueue<String> atLee) throws Exception {
        server.getApi().addUser("lee", "secret", "이보호");
        server.getApi().grantLicense("kim", "p3", "보호자 3명", 3, 1 << 20, 30);
        server.getApi().grantLicense("lee", "p3", "보호자 3명", 3, 1 << 20, 30);
        String kim = "deviceId=" + DeviceSession.getDeviceId(app) + "&token=" + DeviceSession.getDeviceToken(app);
        JsonObject kimGuards = post("/device/user/integration/receiver.do", kim);
        DeviceSession.setReceiver(app, "kim", kimGuards.get("token").getAsString(), kimGuards.get("publishId").getAsString());
        String lee = "deviceId=dev-lee&token=" + post("/device/user/login.do", "linkType=Z&id=lee&password=secret&deviceId=dev-lee&model=Pixel&os=Android").get("token").getAsString();
        JsonObject leeGuards = post("/device/user/integration/receiver.do", lee);
        link(kim, DeviceSession.getDeviceId(app), "receiverId=lee&token=" + leeGuards.get("token").getAsString());
        MqttAsyncClient leePhone = new MqttAsyncClient("tcp://127.0.0.1:" + server.getMqttPort(), "lee-phone", new MemoryPersistence());
        leePhone.connect().waitForCompletion(5000);
        leePhone.subscribe("/receiver/lee_" + leeGuards.get("publishId").getAsString(), 1, (t, m) -> atLee.add(new String(m.getPayload(), StandardCharsets.UTF_8))).waitForCompletion(5000);
        return lee;
    }

    /** The friend's phone answered a location request; a safe return started (the user service running) reaches lee's phone. */
    private void assertSafeReturnReaches(BlockingQueue<String> atLee) {
        LocationAccessResultMessage answer = new LocationAccessResultMessage(29, "dev-lee");
        answer.setLatitude(37.5546788);
        answer.setLongitude(126.9706069);
        ReceiverMainService.saveFriendLocation(app, answer);
        startSafeReturnTo("강남역");
        String[] got = new String[1];
        assertTrue(TestHost.waitFor(() -> (got[0] = atLee.poll()) != null));
        assertTrue(got[0], got[0].contains(DeviceSession.getDeviceId(app)));
    }

    /** the safe-return screen with the GPS at 서울시청 and a destination searched by name, started (the background location notice confirmed) */
    private static void startSafeReturnTo(String place) {
        FriendUserSafeReturnAct safeReturn = Robolectric.buildActivity(FriendUserSafeReturnAct.class).setup().get();
        TestHost.gpsAt(37.5665, 126.9780);
        EditText search = (EditText) safeReturn.getFragmentManager().findFragmentById(ViewIds.place_autocomplete_fragment).getView();
        search.setText(place);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        safeReturn.findViewById(ViewIds.startBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JsonObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(reply.toString(), "success", reply.get("result").getAsString());
            return reply.has("extras") && reply.get("extras").isJsonObject() ? reply.getAsJsonObject("extras") : new JsonObject();
        }
    }

    /** the invitation flow: the user shows a code, the guardian enters it, the user approves */
    private void link(String user, String deviceId, String guardian) throws Exception {
        String cert = post("/device/user/receiver/registerCertNumber.do", user).get("certNumber").getAsString();
        post("/device/receiver/validCertNumber.do", guardian + "&deviceId=" + deviceId + "&certNumber=" + cert);
        post("/device/user/receiver/approvedCertNumber.do", user + "&certNumber=" + cert);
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
        assertEquals(1, EmergencyDatabaseDao.getUserDestinationCount(app, 37.4979502, 127.0276368));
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
        startSafeReturnTo("강남역");
        assertTrue(TestHost.waitFor(() -> !sent.isEmpty()));
        assertEquals(37.5665, sent.get(0).getStartLocation().getLatitude(), 1e-6);
    }

    private static SearchPlaceDaumActivity.PlaceSelectBridge page(SearchPlaceDaumActivity search) {
        return (SearchPlaceDaumActivity.PlaceSelectBridge) shadowOf((WebView) search.findViewById(ViewIds.webView)).getJavascriptInterface("Android");
    }
}
