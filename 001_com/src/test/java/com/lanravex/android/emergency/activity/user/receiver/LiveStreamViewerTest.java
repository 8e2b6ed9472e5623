package com.lanravex.android.emergency.activity.user.receiver;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import app.config.EmergencyApplication;
import app.config.StringRes;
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

/** C6: the guardian's viewer plays kim's live stream from the stand-in's media server, to its end, through a camera change, joined late; a stopped stream as its recording. One phone, both roles: kim's SOS streams its microphone (the host has no camera), lee, the guardian signed in on it, watches from the stream popup (21006). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EmergencyApplication.class)
public class LiveStreamViewerTest {
    private static final long SOUND_PER_SECOND = 44_100 * 2; // kim's microphone: 44.1 kHz, mono, 16 bit
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost.Server server = new TestHost.Server();
    private final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);
    private UserMainService userService;
    private String uid, leeToken, deviceId;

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
    public void viewerShowsTheStreamsEndThenPlaysItsRecording() throws Exception {
        Dialog popup = liveVideo();
        // lee opens the stream a moment after it began, then stops the live video: the viewer shows the stream's end
        seconds(3);
        ReceiverEmergencyCallStreamingViewerActivity viewer = watch(popup);
        seconds(3);
        stopLiveVideo();
        assertTrue(TestHost.waitFor(() -> app.getString(StringRes.src_a_recsv_stream_transfer_ended).equals(TestHost.alertShown())));

        // opened again, the stopped stream is its recording, with its length, and it plays from its start: all but a second or two of its length is heard
        played.set(0);
        ReceiverEmergencyCallStreamingViewerActivity recording = Robolectric.buildActivity(ReceiverEmergencyCallStreamingViewerActivity.class, viewer.getIntent()).setup().get();
        assertTrue(TestHost.waitFor(() -> String.valueOf(recording.getSupportActionBar().getSubtitle()).matches("\\(00:\\d\\d\\)")));
        int length = Integer.parseInt(String.valueOf(recording.getSupportActionBar().getSubtitle()).substring(4, 6));
        assertTrue(TestHost.waitFor(() -> played.get() > (length - 3) * SOUND_PER_SECOND));
    }

    @Test
    public void viewerKeepsPlayingThroughACameraChange() throws Exception {
        watch(liveVideo());
        // lee turns kim's camera (cmd 5): the stream carries on
        long before = played.get();
        TestHost.call(server.get(), "/manager/client/live/facing/camera/parameters/change.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", deviceId,
                "cameraFacing", "1", "cameraPreview", "true");
        assertTrue(TestHost.waitFor(() -> played.get() > before + 3 * SOUND_PER_SECOND));
    }

    @Test
    public void lateViewerJoinsWhereTheStreamIs() throws Exception {
        Dialog popup = liveVideo();
        // lee opens the stream 10 s after it began, and stops it once it plays: the viewer hears what came since it joined, not the 10 s before
        seconds(10);
        watch(popup);
        stopLiveVideo();
        assertTrue(TestHost.waitFor(() -> app.getString(StringRes.src_a_recsv_stream_transfer_ended).equals(TestHost.alertShown())));
        assertTrue(played.get() < 2 * SOUND_PER_SECOND);
    }

    /** kim's SOS, lee taking control and asking for the live video: lee's stream popup (21006). */
    private Dialog liveVideo() throws Exception {
        // kim's SOS from the home's button, its countdown left to its end: lee's SOS popup
        Robolectric.buildActivity(FriendAlarmMainActivity.class).setup().get().findViewById(R.id.friendAlarmSosBtn).performClick();
        Robolectric.buildActivity(StartEmergencyScreenActivity.class, TestHost.nextStarted(StartEmergencyScreenActivity.class)).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        uid = ((ReceiverMessage.EmergencyCallMessage) nextPopup().getSerializableExtra("message")).getUid();

        // lee takes control and asks for the live video: kim's phone pushes its stream, lee's app hears of it (21006)
        leeToken = DeviceSession.getReceiverToken(app);
        deviceId = DeviceSession.getDeviceId(app);
        TestHost.call(server.get(), "/manager/emergency/call/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", deviceId);
        TestHost.call(server.get(), "/manager/client/live/begin.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", deviceId);
        Robolectric.buildActivity(ReceiverEmergencyCallMessageDialogActivity.class, nextPopup()).setup();
        return ShadowDialog.getLatestDialog();
    }

    /** lee watches from the popup: the viewer plays the stream, its sound reaching the speaker. */
    private ReceiverEmergencyCallStreamingViewerActivity watch(Dialog popup) {
        popup.findViewById(ViewIds.dialog_connect).performClick();
        ReceiverEmergencyCallStreamingViewerActivity viewer = Robolectric.buildActivity(ReceiverEmergencyCallStreamingViewerActivity.class,
                TestHost.nextStarted(ReceiverEmergencyCallStreamingViewerActivity.class)).setup().get();
        assertTrue(TestHost.waitFor(() -> played.get() > 0));
        return viewer;
    }

    private void stopLiveVideo() throws Exception {
        TestHost.call(server.get(), "/manager/client/live/stop.do", "receiverId", "lee", "token", leeToken, "uid", uid, "deviceId", deviceId);
    }

    private static void seconds(int seconds) {
        long until = System.nanoTime() + seconds * 1_000_000_000L;
        TestHost.waitFor(() -> System.nanoTime() > until);
    }

    private static Intent nextPopup() {
        AtomicReference<Intent> popup = new AtomicReference<>();
        assertTrue(TestHost.waitFor(() -> popup.updateAndGet(i -> i != null ? i : TestHost.nextStarted(ReceiverEmergencyCallMessageDialogActivity.class)) != null));
        return popup.get();
    }
}
