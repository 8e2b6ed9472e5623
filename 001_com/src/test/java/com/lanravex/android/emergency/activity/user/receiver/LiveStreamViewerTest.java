package com.lanravex.android.emergency.activity.user.receiver;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import app.config.EmergencyApplication;
import app.config.ViewIds;
import app.util.DeviceSession;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.TestHost;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.StartEmergencyScreenActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.ReceiverMainService;
import com.lanravex.android.emergency.service.UserMainService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** C6: the guardian's viewer plays kim's live stream from the stand-in's media server. One phone, both roles: kim's SOS streams its microphone (the host has no camera), lee, the guardian signed in on it, watches from the stream popup (21006). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class LiveStreamViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);
    private UserMainService userService;

    @Before
    public void setUp() throws Exception {
        server.kimWatchedByLee();
        // lee's home syncs the phones lee watches: this one
        Robolectric.buildActivity(ReceiverMainActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> EmergencyDatabaseDao.getReceiverDevice(app, DeviceSession.getDeviceId(app)) != null));
        Robolectric.buildService(ReceiverMainService.class).create().startCommand(0, 1);
        userService = TestHost.startUserService();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        userService.onDestroy();
    }

    @Test
    public void viewerPlaysTheLiveStreamsSound() throws Exception {
        // kim's SOS from the home's button, its countdown left to its end: lee's SOS popup
        Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get().findViewById(R.id.friendAlarmSosBtn).performClick();
        Robolectric.buildActivity(StartEmergencyScreenActivity.class, TestHost.nextStarted(StartEmergencyScreenActivity.class)).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        String uid = ((ReceiverMessage.EmergencyCallMessage) nextPopup().getSerializableExtra("message")).getUid();

        // lee takes control and asks for the live video: kim's phone pushes its stream, lee's app hears of it (21006)
        String leeToken = DeviceSession.getReceiverToken(app);
        String deviceId = DeviceSession.getDeviceId(app);
        TestHost.call(server.get(), "/manager/emergency/call/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", deviceId);
        TestHost.call(server.get(), "/manager/client/live/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", deviceId);
        Robolectric.buildActivity(ReceiverEmergencyCallMessageDialogActivity.class, nextPopup()).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(ViewIds.dialog_connect).performClick();

        // the viewer plays the stream: its sound reaches the speaker
        Robolectric.buildActivity(ReceiverEmergencyCallStreamingViewerActivity.class, TestHost.nextStarted(ReceiverEmergencyCallStreamingViewerActivity.class)).setup();
        assertTrue(TestHost.waitFor(() -> played.get() > 0));
    }

    private static Intent nextPopup() {
        AtomicReference<Intent> popup = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> popup.updateAndGet(i -> i != null ? i : TestHost.nextStarted(ReceiverEmergencyCallMessageDialogActivity.class)) != null));
        return popup.get();
    }
}
