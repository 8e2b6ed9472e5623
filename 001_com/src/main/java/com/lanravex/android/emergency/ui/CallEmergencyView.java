/*
 * Builds and drives the receiver-side emergency control panel: a live video area with stream
 * controls, a GPS and chat tab strip, and a list of reported locations. After init, calls flow
 * through HTTP chains. In control mode it runs last-call lookup, device status, begin-control and
 * begin-live requests. In replay mode it runs play-validity, stream info and playback. MQTT
 * callbacks arrive through the CallProcListener methods and update the location list, the chat and
 * the stream state. Shared flags such as ended, inClient, live, videoPlay, loadBalancing and
 * reqLiveStop link the HTTP callbacks, the uiHandler timers and the player listeners.
 * endEmergencyCall tears everything down once.
 */
package com.lanravex.android.emergency.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.friendalarm.RecordFileFragment.MediaInfo;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.mqtt.message.ClientEndEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.EmergencyCallProcHeartBeatMessage;
import com.lanravex.android.emergency.mqtt.message.ForceStopEmergencyCallProcMessage;
import com.lanravex.android.emergency.mqtt.message.LiveOnPublishMessage;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.UserMainService;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.config.ColorRes;
import app.config.DefaultPaths;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.FeatureFlags;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.velveto.FramePlayer;
import velveto.MediaRecorderWrapper;
import app.velveto.LiveStreamer;
import app.velveto.RecorderConfig;

import app.mqtt.CallProcListener;
import app.mqtt.ReceiverMqttClient;

import app.util.AppHelper;
import app.util.BitUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.MapHelper;
import app.util.PrefUtils;
import app.util.StringMasker;

import app.model.FriendInfo;

import app.widget.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import org.apache.log4j.Logger;

import app.model.ReceiverDevice;

/**
 * The view is its own CallProcListener and its own click handler for every control button, so MQTT
 * events and taps all land in methods of this class and share its fields.
 */
public class CallEmergencyView extends LinearLayout  implements CallProcListener, View.OnClickListener {

    private static final Logger logger = Logger.getLogger(CallEmergencyView.class);

    /**
     * Lets a host react when a location row is tapped; LocationAdapter passes the tapped
     * FriendInfo and its adapter position.
     */
    public interface OnEmergencyControlMarkerListener{

         void onEmergencyControllMarkerClick(FriendInfo friendInfo, int pos);
    }

    public String deviceId;
    public String uid;
    /**
     * Stream being replayed; null means a live control session. init turns this into
     * emergencyStreaming, and endEmergencyCall clears it.
     */
    private ReceiverMessage.EmergencyCallStreamingMessage emergencyStreamingMessage;
    /**
     * Set from the begin-live response. While true, playback waits for onLiveOnPublishMessage,
     * which clears it so that only the first publish message starts the player.
     */
    public boolean loadBalancing;
    /**
     * True while the local microphone LiveStreamer is running; its Finalize state clears it, and
     * the player's Finalize handling reads it before showing the play button again.
     */
    public boolean live;
    /**
     * True from player.playStart until the player reports Finalize; onClick ignores camera-switch
     * taps while it is false.
     */
    public boolean videoPlay;
    /**
     * Copied from the begin-live response when present and later passed to the recorder arguments
     * in showLiveStreaming as forceSwRecordActivationForAndroid.
     */
    private boolean forceSwRecord;
    private final Gson gson = new Gson();
    /**
     * Sixty seconds expressed in milliseconds, 60000, used as the delay between heartbeat
     * publishes driven by uiHandler message 1.
     */
    private static final long heartBeatIntervalMillis = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    /**
     * Taken from UserMainService only when init runs in call mode; left null otherwise, and every
     * publish checks for null first.
     */
    private ReceiverMqttClient mqttClient;
    private FramePlayer player;
    private FeatureFlags serverConfig;
    /**
     * Parsed from the "msg" object of a begin-live response; startLocalMicrophone copies its audio
     * sample rate, channels, encoding and bit rate when it is not null.
     */
    private BeginLiveStreamingMessage beginStreamingMessage;
    /**
     * Sends this receiver's microphone audio back on a companion stream; null whenever no live
     * session is open, which makes the mic button a no-op.
     */
    private LiveStreamer localMicStreamer;
    public FrameLayout mediaLayout;
    private ImageView playMediaButton;
    public String recordFilePath;
    /**
     * Restarts the location list's live updates five seconds after a finger lifts; kept so a new
     * lift can cancel the pending one.
     */
    private CountDownTimer touchResumeTimer;

    // 컨트롤 뷰
    public int currentCameraFacing; // 전후면
    /**
     * currentCameraFacing holds a ViewIds action constant, not the 0 or 1 facing value sent to the
     * server, and is updated on tap before the server answers.
     */
    public SelectorImageView mediaStopBtn, mediaCameraFacingBtn, mediaFullScrBtn;
    private TextView controlLabelText;
    private LinearLayout mediaControlLayout;
    private ImageButton micButton;
    private RadioButton gpsTabButton;
    private RadioButton chatTabButton;

    // 채팅 뷰
    public RelativeLayout chatLayout;
    private BubbleListView chatListView;
    private EditText chatInput;
    private ChatAdapter chatAdapter;

    private RecyclerView locationListView;
    private LinearLayout topLayout, mainCallView;
    private LocationAdapter locationAdapter;

    /**
     * Guards endEmergencyCall so it runs once per session; the player status callbacks also return
     * early once it is set.
     */
    public boolean ended = false;
    /**
     * Becomes true on the first heartbeat of type 2; until then a play tap only shows a
     * not-connected dialog.
     */
    public boolean inClient;
    private CallProcListener emergencyCallListener;
    public FriendAlarmMainActivity activity;
    private Spinner mediaSpinner;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    /**
     * Facing value the server last confirmed, 0 or 1; reset to 0 when a live stream is requested
     * and changed only on a successful camera change.
     */
    private int cameraFacing;

    /**
     * Stroke width and corner radius handed to GradientDrawable for location rows; both are pixel
     * values, not dp.
     */
    public static final int LOCATION_LIST_ITEM_STROKE=10;
    public static final int LOCATION_LIST_ITEM_CORNER =10;
    public static final int LIST_POSTION_ZERO =0;
    /**
     * 버튼 클릭 리스너
     */
    public OnButtonClickListener onbuttonclick;
    /**
      * progress show / hide
      */
    private LoadingDialog progressDialog;
    /**
     * Newest location is always inserted at index 0 by onLocationAccessResult, so adapter position
     * 0 is the latest report that the row styling treats as current.
     */
    private ArrayList<FriendInfo> locationList = new ArrayList<>();

    /**
     * True only when the application config target equals "gimcheon"; it hides the minimize
     * button, the location list, the chat list, the labels and the media spinner, and blocks
     * changeTopLayout from re-showing the top layout.
     */
    private boolean gimcheonMode;

    public long startLiveTimeMillis; // 시작 시간
    public long stopLiveTimeMillis; // 끝난 시간
    /**
     * reqLiveStop is set true only after a successful stop request and reset on each begin
     * request; the player callbacks use it to skip the stream-ended dialog when the stop came from
     * this user.
     */
    public boolean reqLiveSto;
    public boolean reqLiveStop; // 스트리밍 종료 요청 성공 여부
    /**
     * Starts true but init overwrites it with whether no streaming message was given, so true
     * means live control mode and false means replaying a stored stream.
     */
    private boolean emergencyStreaming = true;
    /**
     * autoStartConnect skips the confirm dialog before device status is requested;
     * autoStartStreaming makes the first client heartbeat press the play button.
     */
    public boolean autoStartConnect;
    public boolean autoStartStreaming;

            /**
             * DOWN tears the ExoPlayer down in setSlideMode, while UP only hides the player view.
             */
            public enum SlideMode {
                SLIDE_MODE_UP,
                SLIDE_MODE_DOWN
            }
    /**
     * Filled in findViews from the top layout's XML height; it is static, so each newly built view
     * overwrites the value for every instance.
     */
    public static int DEFAULT_LOCATION_LIST_VIEW_HEIGHT = 0;
    public   SlideMode callViewSlideMode = SlideMode.SLIDE_MODE_DOWN;
    /**
     * Heights in dp converted with ConversionUtils.dpToPx: the GPS tab uses 100 and 500, the chat
     * tab uses 170 and 570, so the chat tab grows both areas by 70 dp.
     */
    public static float  DEFAULT_TOP_LAYOUT_HEIGHT = 100;
    public static float CHANGE_TOP_LAYOUT_HEIGHT = 170;
    public static float DEFAULT_CALLVIEW_HEIGHT = 500;
    public static float CHANGE_CALLVIEW_HEIGHT = 570;
    // UI 메세지 핸들러
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Message 1 publishes a heartbeat and re-posts itself every 60 seconds until
            // endEmergencyCall removes it. Message 2 is the five-second fallback after a
            // load-balanced begin; it shows controls if no publish message arrived. Message 3
            // re-shows the play button five seconds after a stream stops. Message 4 broadcasts a
            // background warning locally.
            switch (msg.what) {
                case 1: // 하트 비트 메세지 주기 전송
                    sendHeartBeatMessage();
                    uiHandler.sendEmptyMessageDelayed(1, heartBeatIntervalMillis);
                    break;
                case 2: // 로드 밸런싱 대기 후 미디어 컨트롤 표시
                    progressDialog.hide();
                    mediaControlLayout.setVisibility(VISIBLE);
                    mediaControlLayout.bringToFront();
                    break;
                case 3: // 재생 버튼 다시 표시
                    playMediaButton.setVisibility(VISIBLE);
                    break;
                case 4: // 백그라운드 경고 알림
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.service.receiver.ACTION_SHOW_CONTROL_MODE_ACT_BACKGROUND_WARNING"));
                    break;
            }
        }
    };

    /**
     * Every constructor stores context before initView, because initView reads this.context to
     * reach the application config.
     */
    public CallEmergencyView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CallEmergencyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CallEmergencyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Declared after the constructors but assigned in each of them before initView, so it is never
     * null once construction finishes.
     */
    private final Context context;

    // CallResultCallback 에서 제어 시작 요청에 사용
    static void accessRequestBeginEmergency(CallEmergencyView view, String uid, String deviceId) {
        view.requestBeginEmergency(uid, deviceId);
    }

    // CallResultCallback / RetryClickListener 에서 사용
    static LoadingDialog getProgressDialog(CallEmergencyView view) { return view.progressDialog; }

    /**
     * These package-private static helpers take the view explicitly and forward to its private
     * members, so outside helper classes can reach the progress dialog, context, strings, logger
     * and status request without widening their visibility.
     */
    static Context getContext2(CallEmergencyView view) { return view.context; }

    static String getResStringOf(CallEmergencyView view, int resId) { return view.getResString(resId); }

    static Logger getLogger() { return logger; }

    static void requestDeviceStatus(CallEmergencyView view, String uid, String deviceId) { view.requestDeviceStatus(uid, deviceId); }

    /**
     * Must run after setProgress and setActivity, because the requests started here hide
     * progressDialog without a null check and the player callbacks read activity. It resets ended,
     * inClient and the location list so one view can be reused for another call.
     */
    public void init(FeatureFlags serverConfig, String deviceId, String uid, boolean autoStartConnect, boolean autoStartStreaming, boolean callMode, ReceiverMessage.EmergencyCallStreamingMessage msg) {
        this.serverConfig = serverConfig;
        this.ended = false;
        this.inClient = false;
        this.deviceId = deviceId;
        this.uid = uid;
        this.autoStartConnect = autoStartConnect;
        this.autoStartStreaming = autoStartStreaming;
        this.emergencyStreamingMessage = msg;
        // A null msg means live control, true here; a message means a replay, false here. For
        // example init(..., callMode=true, msg=null) shows the mic and location list and calls
        // requestLastEmergencyCall.
        this.emergencyStreaming = null == msg ;
        this.locationList.clear();

        logger.debug(">>>>>>>>>> call emergency View inti "+ deviceId  + ", uid " + uid + ", autoStartConnect: " + autoStartConnect + ", autoStartStreaming: " + autoStartStreaming + ", callmode :" + callMode + ", msg :" + msg + ", isEmergencyStreaming :" + emergencyStreaming);

        // Call mode registers this view with UserMainService for MQTT callbacks; without call mode
        // no listener is registered and no request is sent, so only the reduced layout is shown.
        if (callMode){

            logger.debug(">>>>>>>>>>>>>>>>>> callmode = true ");
            mqttClient = UserMainService.getMqttClient();
            UserMainService.getInstance().updateIReceiverControlEmergencyCallListener(this.emergencyCallListener);

            if (emergencyStreaming) {

                micButton.setVisibility(VISIBLE);
                findViewById(ViewIds.toplayout_control).setVisibility(VISIBLE);
                locationListView.setVisibility(VISIBLE);
                controlLabelText.setVisibility(VISIBLE);
                topLayout.setVisibility(VISIBLE);

                mediaCameraFacingBtn.setVisibility(VISIBLE);
                mediaStopBtn.setVisibility(VISIBLE);

                // Starts the control chain: last call, then device status, then the outcome
                // handled by CallResultCallback.
                requestLastEmergencyCall();

            } else {

                micButton.setVisibility(GONE);
                findViewById(ViewIds.toplayout_control).setVisibility(GONE);
                locationListView.setVisibility(GONE);
                controlLabelText.setVisibility(GONE);
                topLayout.setVisibility(GONE);

                mediaCameraFacingBtn.setVisibility(GONE);
                mediaStopBtn.setVisibility(GONE);

                // Replay chain: play-validity check, then requestStreamInfo, then
                // showLiveStreaming with the stored stream's URI.
                requestMediaPlayValid();
            }

        } else {

            logger.debug(">>>>>>>>>>>>>>>>>> callmode = false , isEmergencyStreaming: "+ emergencyStreaming);
            final View minimizeBtn = findViewById(ViewIds.contral_minimize);
            if (null != minimizeBtn) minimizeBtn.setVisibility(GONE);

            micButton.setVisibility(GONE);
            locationListView.setVisibility(GONE);
            topLayout.setVisibility(GONE);
        }
    }

    /**
     * Inflates the layout into this LinearLayout itself (attach true), reads the target flag, and
     * wires the child views; emergencyCallListener is set last and init hands it to
     * UserMainService.
     */
    public void initView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutRes.main_emergency_call_view, this, true);

        final EmergencyApplication app = (EmergencyApplication) context.getApplicationContext();
        // isEmpty guards the equals call so a null or empty target yields false rather than an
        // exception.
        gimcheonMode = !TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon");
        logger.debug(">>>>>>>>>>> initView isGimcheon = "+gimcheonMode);
        setOrientation(VERTICAL);

        findViews();

        this.emergencyCallListener = this;
    }

    public void setActivity(FriendAlarmMainActivity activity) {
        this.activity = activity;
    }

    private  boolean     fullScreen;

    /**
     * Looks up every child once and attaches this view as click listener to the stop, camera,
     * full-screen, tab, mic, minimize, close and send buttons; onClick then tells them apart by
     * view id.
     */
    private void findViews() {

        this.mainCallView = findViewById(ViewIds.main_call_view);
        this.mediaControlLayout = findViewById(ViewIds.mediaControlLayout);
        this.mediaLayout = findViewById(ViewIds.mediaLayout);

        //동영상 플레이어 버튼
        this.playMediaButton = findViewById(ViewIds.playMediaBtn);
        this.playMediaButton.setOnClickListener(v-> this.onPlayMediaClicked(v));

        mediaStopBtn = findViewById(ViewIds.mediaStopBtn);
        mediaStopBtn.setOnClickListener(this);

        mediaCameraFacingBtn = findViewById(ViewIds.mediaCameraFacingBtn);
        mediaCameraFacingBtn.setOnClickListener(this);

        mediaFullScrBtn = findViewById(ViewIds.mediaFullScrBtn);
        mediaFullScrBtn.setOnClickListener(this);

        playerView = findViewById(ViewIds.playerView);
        playerView.setVisibility(GONE);

        // 탭바
        gpsTabButton = findViewById(ViewIds.layout_gps);    // 탭 - GPS 버튼
        chatTabButton = findViewById(ViewIds.layout_chat);   // 탭 - 채팅 버튼
        gpsTabButton.setOnClickListener(this);
        chatTabButton.setOnClickListener(this);

        // 컨트롤 버튼
         micButton = findViewById(ViewIds.contral_mic); //마이크
        final ImageButton minimizeButton = findViewById(ViewIds.contral_minimize); //작게보기
        final ImageButton closeButton = findViewById(ViewIds.contral_close);  // 종료

        micButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        controlLabelText = findViewById(ViewIds.control_label_tx);
          topLayout = findViewById(ViewIds.toplayou);
          // Reads the XML height before any tab change so the original height is kept in the
          // static field.
          DEFAULT_LOCATION_LIST_VIEW_HEIGHT = ((LinearLayout.LayoutParams)topLayout.getLayoutParams()).height;

        chatLayout = findViewById(ViewIds.bubbleListView);
        // 채팅 창
        chatListView = chatLayout.findViewById(ViewIds.listView);
        final ImageButton sendButton = chatLayout.findViewById(ViewIds.sendBtn);  // send
        sendButton.setOnClickListener(this);
        chatInput = chatLayout.findViewById(ViewIds.inputText);
        // The chat adapter is rebuilt in resetLocationList, which is how chat history is dropped
        // when a call ends.
        chatAdapter = new ChatAdapter(context, LayoutRes.activity_chat_list_item);
        chatListView.setAdapter(chatAdapter);

        mediaSpinner = findViewById(ViewIds.mediaSpinner);

        // 위치 리스트뷰
        locationAdapter = new LocationAdapter(context);
        locationListView = findViewById(ViewIds.locationListView);
        locationListView.setAdapter(locationAdapter);
        locationListView.setItemAnimator(new DefaultItemAnimator());
        // 스크롤 중에는 최신 위치 갱신을 멈추고, 손을 뗀 뒤 5초 후 다시 최신 위치를 표시
        locationListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A drag pauses live updates so new locations do not scroll the list under the
                // finger; showLocation checks locationListVisible before touching the adapter.
                if(event.getAction() == MotionEvent.ACTION_MOVE){

                    locationListVisible = false;

                }else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Cancelling the previous timer means the five-second countdown always
                    // restarts from the latest finger lift.
                    if(null != touchResumeTimer ) {
                    touchResumeTimer.cancel(); //카운터 초기화
                        touchResumeTimer =null;
                    }
                    // Five seconds total with one-second ticks; onTick does nothing, and onFinish
                    // re-enables updates and jumps to the newest entry.
                    touchResumeTimer = new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) { }

                        @Override
                        public void onFinish() {
                            locationListVisible = true;
                            showLatestLocation();
                        }
                    }.start(); //카운터 시작
                }
                // Returning false leaves the event unconsumed so the RecyclerView still scrolls
                // normally.
                return false;
            }
        });

        // 특정 타깃 버전 화면 예외처리
        if (gimcheonMode) {

            // gimcheonMode hides both the chat list and the location list, so the tab strip has
            // nothing to show in that mode.
            minimizeButton.setVisibility(GONE);
            controlLabelText.setVisibility(GONE);
            locationListView.setVisibility(GONE);
            chatListView.setVisibility(GONE);
            topLayout.setVisibility(GONE);
            findViewById(ViewIds.control_label_tx).setVisibility(GONE);
            findViewById(ViewIds.control_label_layout).setVisibility(GONE);
            findViewById(ViewIds.toplayout_control).setVisibility(GONE);
            mediaSpinner.setVisibility(GONE);
        }
    }

    /**
     * Convenience overload that passes no extra text, which selects the default connecting label.
     */
    public void setLocationLabel(FriendInfo lastData) {
        setLocationLabel(lastData, null);
    }

    /**
     * Builds a two-line label: a headline on the first line and the time plus address on the
     * second. Only the headline goes into the view's tag. The nickname wins when present,
     * otherwise the plain name is used.
     */
    public void setLocationLabel(FriendInfo lastData, String extraTx) {

        String name;
        if (lastData.getNickname() == null) {
            name = lastData.getName();
        } else {
           name = lastData.getNickname();
        }

        // hh is the 12-hour clock with no AM/PM marker, so 14:05:09 shows as 02:05:09.
        final String fDate = new SimpleDateFormat("hh:mm:ss").format(lastData.getTime());

        String lableStr;
        if (TextUtils.isEmpty(extraTx)) {

            // With no extra text the headline is "(name) " plus two resource strings; with extra
            // text it becomes the yyyy-MM-dd date, the text and "(name)".
            lableStr = "(" + name + ") " + getResString(StringRes.src_a_recd_emergency_alarm) +" "+ getResString(StringRes.src_s_rm_connecting_receiver_mode);
        } else {

            lableStr = new SimpleDateFormat("yyyy-MM-dd").format(lastData.getTime()) + " " + extraTx + " (" + name + ")";
        }
        controlLabelText.setText(lableStr + "\n" + fDate + " " + lastData.getAddr());
        controlLabelText.setTag(lableStr);
    }

    private boolean  locationListVisible = true;

    private String getResString(int resId) {
        return context.getString(resId);
    }

    /**
     * Chooses a message resource from extras.reason: "L" gives the out-of-storage text, "F" gives
     * the user-deleted text, and a missing, JSON-null or other code keeps the general
     * media-deleted text.
     */
    private int getMediaDeletedReason(JsonObject json) {

        int reason = StringRes.src_a_recsv_media_deleted;
        if (json.has("extras")) {

            JsonObject extras = json.getAsJsonObject("extras");
            if (extras.has("reason") && !extras.get("reason").isJsonNull()) {

                String code = extras.get("reason").getAsString();
                if (code.equals("L")) {
                    reason = StringRes.src_a_recsv_media_deleted_reason_out_of_storage;
                } else if (code.equals("F")) {
                    reason = StringRes.src_a_recsv_media_deleted_reason_user_deleted;
                }
            }
        }
        return reason;
    }

    /**
     * Opens an audio-only LiveStreamer that publishes this receiver's microphone on a companion
     * stream beside the one being watched. It starts paused and toggles through the mic button.
     */
    private void startLocalMicrophone(String serverUri, String command, String parentStreamId) {

        logger.debug("public local microphone >> serverUri:"+serverUri+" command:"+command+" parentStreamId:"+parentStreamId);

        // The companion id appends "-2" to the watched stream id, e.g. parent "s1" gives "s1-2",
        // and the full URI is serverUri + command + "/" + id, e.g. "srv" + "/app" + "/s1-2".
        final String streamId = parentStreamId + "-2";
        final BeginLiveStreamingMessage msg = new BeginLiveStreamingMessage();

        msg.setProvider("n");
        msg.setCommand(command);
        msg.setServerUri(serverUri);
        msg.setStreamId(streamId);
        msg.setCpsStreamId(parentStreamId);
        msg.setCpsReceiverId(DeviceSession.getReceiverId(context));
        msg.setCpsTokenId(DeviceSession.getReceiverToken(context));
        msg.setStreamUri(msg.getServerUri() + msg.getCommand() + "/" + msg.getStreamId());

        msg.setVideo(false);
        msg.setAudio(true);
        // Both setStartAudioPaused here and onAudioPause below keep the microphone silent until
        // the user presses the mic button.
        msg.setStartAudioPaused(true);

        // Audio settings come from the last begin-live response's message when one was parsed;
        // otherwise RecorderConfig defaults are used, with 16-bit PCM.
        if (beginStreamingMessage == null) {
            RecorderConfig.AudioFormat audioFormat = RecorderConfig.DEFAULT_AUDIO_FORMAT;
            msg.setAudioSampleRateHz(audioFormat.sampleRate);
            msg.setAudioChannel(audioFormat.channels);
            msg.setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT);
            msg.setAudioBitRate(audioFormat.bitRate);

        } else {

            msg.setAudioSampleRateHz(beginStreamingMessage.getAudioSampleRateHz());
            msg.setAudioChannel(beginStreamingMessage.getAudioChannel());
            msg.setAudioEncoding(beginStreamingMessage.getAudioEncoding());
            msg.setAudioBitRate(beginStreamingMessage.getAudioBitRate());
        }

        // When the streamer reaches Finalize, live is cleared and the play button is re-shown if
        // no video is playing, so a session that loses both streams can be restarted.
        localMicStreamer = new LiveStreamer(
                context,
                msg,
                new LiveStreamer.LiveStateListener() {
                    @Override
                    public  void onChanged(LiveStreamer.LiveState state) {

                           logger.debug("local microphone >> live streaming  >> status >> " + state);

                        if (state == LiveStreamer.LiveState.Finalize) {

                            live = false;
                            if (!videoPlay && !activity.isFinishing()) playMediaButton.setVisibility(VISIBLE);
                        }
                    }
                });

        // Pausing before liveStart keeps the first packets silent even if the streamer begins
        // capturing right away.
        localMicStreamer.onAudioPause();
        localMicStreamer.liveStart();
        live = true;
    }

    /**
     * 비상 알람 제어 시작 요청 (RECEIVER)
     */
    private void requestBeginEmergency(String uid, String deviceId) {

        // Asks the server to start control of this device's call. On success, it subscribes to the
        // call over MQTT and starts the heartbeat. Each failure result has its own dialog. A parse
        // exception falls through to onFailure's generic dialog.
        logger.debug(">>>>>>>>>>>>> requestBeginEmergencyCall");
        String url = serverConfig.getHttpUrl(context, "/manager/emergency/call/begin.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("uid", uid);
        request.addParameter("deviceId", deviceId);

        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {

                try {

                    JsonObject json = (JsonObject) response;
                    String result = json.get("result").getAsString();
                    if (result.equals("success")) {

                        // Only with an MQTT client does success subscribe and start the heartbeat;
                        // sending message 1 immediately publishes the first heartbeat now, and the
                        // handler repeats it every 60 seconds.
                        if (null != mqttClient) {
                            UserMainService.getInstance().subscribeEmergencyCall(uid);
                            progressDialog.hide();
                            uiHandler.sendEmptyMessage(1);
                        }

                    } else {

                        progressDialog.hide();
                        if (result.equals("disconnectedClient")) {
                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_not_connected_server));

                        } else if (result.equals("expiredSession")) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_expired_session));

                        } else if (result.equals("alreadyProcStatus")) {

                            // alreadyProcStatus carries status P or C and the id of the user
                            // handling the call; that id is masked with StringMasker.left and 2
                            // before it is shown.
                            JsonObject extras = json.get("extras").getAsJsonObject();
                            String status = extras.get("status").getAsString(); // [P, C]
                            String masking = StringMasker.left(extras.get("procUserId").getAsString(),2);

                            if (status.equals("P")) {

                                DialogUtils.showDialog(context, context.getString(StringRes.src_a_rcec_status_is_process, masking));

                            } else if (status.equals("C")) {

                                DialogUtils.showDialog(context, context.getString(StringRes.src_a_rcec_status_is_processed, masking));
                            }

                        }
                        else if (result.equals("unresolvedProcStatus")) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_untreated_integrated));

                        } else if (result.equals("failure")) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req));

                        } else if (result.equals("empty")) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_no_dest));

                        } else if (result.equals("error")) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_error));

                        } else {

                            DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_start_control_mode));
                        }
                    }
                } catch (Exception e) {
                    logger.error("", e);
                    // Any missing field or bad cast in the response lands here and is treated the
                    // same as a transport failure.
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {
                progressDialog.hide();
                DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_start_control_mode));
            }
        }).execute(context);
    }
    /**
     * 동영상 전송 시작 요청 (안드로이드 권청자)
     */
    private void requestBeginLiveStreaming() {

        // Asks the server to make the client device start sending video and audio from the
        // rear-facing camera value 0. The reply either names the stream directly or says to wait
        // for a load-balanced publish message.
        logger.debug(">>>>>>>>>>>>>>>>> requestBeginLiveStreaming ");
        // Cleared so that a later player stop or finish is reported to the user unless a new stop
        // request succeeds.
        reqLiveStop = false;

        if (progressDialog != null ) progressDialog.show();

        // Reset before the request so the camera toggle in onClick starts from facing 0 for the
        // new stream.
        cameraFacing = 0;
        String url = serverConfig.getHttpUrl(context, "/manager/client/live/begin.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("uid", uid);
        request.addParameter("deviceId", deviceId);
        request.addParameter("video", "true");
        request.addParameter("audio", "true");
        request.addParameter("cameraFacing", String.valueOf(cameraFacing));
        request.addParameter("cameraPreview", "false");
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {

                try {

                    progressDialog.hide();

                    JsonObject rst = (JsonObject) response;
                    String result = rst.get("result").getAsString();

                    if (result.equals("success")) {

                        // loadBalancing is a required field on success; a missing field throws and
                        // is reported through onFailure.
                        boolean loadBalancing = rst.get("loadBalancing").getAsBoolean();

                        if (rst.has("forceSwRecordActivationForAndroid"))
                              forceSwRecord = rst.get("forceSwRecordActivationForAndroid").getAsBoolean();
                        CallEmergencyView.this.loadBalancing = loadBalancing;
                        // In the load-balanced case the player starts only in
                        // onLiveOnPublishMessage. The delayed message 2 hides the progress dialog
                        // after five seconds, and onLiveOnPublishMessage removes it when the
                        // publish arrives first.
                        if (loadBalancing) {

                            String streamId = rst.get("streamId").getAsString();
                            logger.debug("rtmp load banancing.... !! waiting live publish message. >> " + streamId);
                            progressDialog.show();
                            playMediaButton.setVisibility(GONE);

                            Message msg = uiHandler.obtainMessage(2);
                            msg.obj = streamId;
                            uiHandler.sendMessageDelayed(msg, 5000);

                        } else {
                            // Without load balancing the response carries width, height and
                            // streamUri, and playback starts at once.
                            int width = rst.get("width").getAsInt();
                            int height = rst.get("height").getAsInt();
                            String streamUri = rst.get("streamUri").getAsString();
                            showLiveStreaming(width, height, streamUri);
                        }

                        // Kept for startLocalMicrophone's audio settings; in the load-balanced
                        // path it is already stored when the publish message starts playback.
                        if (rst.has("msg")) {

                            JsonObject message = rst.getAsJsonObject("msg");
                            beginStreamingMessage = gson.fromJson(message, BeginLiveStreamingMessage.class);
                        }

                    } else if (result.equals("expiredSession")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_expired_session));

                    } else if (result.equals("failure")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req));

                    } else if (result.equals("empty")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_not_connected_server));

                    } else if (result.equals("error")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_error));

                    } else {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_end_streaming));
                    }

                } catch (Exception e) {

                    logger.error("", e);
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {

                progressDialog.hide();
                DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_end_streaming));
            }
        }).execute(context);
    }

    /**
     * 동영상 전송 종료 요청 (안드로이드 권청자)
     */
    private void requestStopLiveStreaming() {

        // Stops the client's live transmission; only a "success" result sets reqLiveStop and tears
        // down the local player and microphone.
        if( progressDialog != null ) progressDialog.show();

        String url = serverConfig.getHttpUrl(context, "/manager/client/live/stop.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("uid", uid);
        request.addParameter("deviceId", deviceId);
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {

                try {

                    progressDialog.hide();
                    JsonObject rst = (JsonObject) response;
                    String result = rst.get("result").getAsString();

                    // reqLiveStop must be true before stopLiveStreaming so the player callbacks
                    // that follow do not show a stream-ended dialog.
                    if (result.equals("success")) {

                        // 동영상 실시간 보기 종료
                        reqLiveStop = true;
                        stopLiveStreaming();

                    } else if (result.equals("expiredSession")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_expired_session));

                    } else if (result.equals("failure")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req));

                    } else if (result.equals("empty")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_not_connected_server));

                    } else if (result.equals("error")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_error));

                    } else {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_start_streaming));
                    }

                } catch (Exception e) {

                    logger.error("", e);
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {

                progressDialog.hide();
                DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_start_streaming));
            }
        }).execute(context);
    }

    /**
     * 카메라 전후면 및 카메라 미리보기 모드 변경 요청 (안드로이드 권청자)
     */
    private void requestChangeCamera(final int cameraFacing, final boolean cameraPreview) {

        // A request for the facing already confirmed is dropped, so repeated taps before a reply
        // can still send duplicates but a settled facing is never re-requested.
        if (cameraFacing == this.cameraFacing) return;

        // Sends the wanted facing and preview flag; this.cameraFacing changes only after the
        // server reports success.
        progressDialog.show();
        String url = serverConfig.getHttpUrl(context, "/manager/client/live/facing/camera/parameters/change.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("uid", uid);
        request.addParameter("deviceId", deviceId);
        request.addParameter("cameraFacing", String.valueOf(cameraFacing));
        request.addParameter("cameraPreview", String.valueOf(cameraPreview));
        request.setListener(new HttpRequestOptions.HttpResponseListener() {

            @Override
            public void onSuccess(HttpRequest request, Object response) {

                try {

                    progressDialog.hide();
                    JsonObject rst = (JsonObject) response;
                    String result = rst.get("result").getAsString();

                    if (result.equals("success")) {

                        // Updating the field here makes the next tap in onClick request the
                        // opposite facing.
                        CallEmergencyView.this.cameraFacing = cameraFacing;

                    } else if (result.equals("expiredSession")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_expired_session));

                    } else if (result.equals("failure")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req));

                    } else if (result.equals("empty")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_not_connected_server));

                    } else if (result.equals("error")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_error));

                    } else {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_change_camera));
                    }

                } catch (Exception e) {

                    logger.error("", e);
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {

                progressDialog.hide();
                DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_change_camera));
            }
        }).execute(context);
    }


    /**
     * 단말 상태 조회 후 비상 알람 제어 시작 (RECEIVER)
     */
    private void requestDeviceStatus(String uid, String deviceId) {

        // Sends the device status query and hands the reply to CallResultCallback, which holds
        // this view, uid and deviceId for the follow-up steps.
        progressDialog.show();

        String url = serverConfig.getHttpUrl(context, "/manager/emergency/call/device/status.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        // Type 2 identifies this receiver as Android, as the inline note says.
        request.addParameter("type", String.valueOf(2));    //ANDROID:2
        // Client id is the receiver id and the publish id joined with an underscore, e.g. "r1" and
        // "p1" give "r1_p1".
        request.addParameter("clientId", DeviceSession.getReceiverId(context) + "_" + DeviceSession.getReceiverPublishId(context));
        request.addParameter("uid", uid);
        request.addParameter("deviceId", deviceId);
        request.setListener(new CallResultCallback(this,uid,deviceId));
        request.execute(context);
    }

    /**
     * 최근 비상알람 정보 (RECEIVER)
     */
    private void requestLastEmergencyCall() {

        // Asks the server for the newest call of this device. On success it confirms the device is
        // known locally and then requests device status, directly or after a yes/no dialog.
        if(progressDialog != null ) progressDialog.show();
        String url = serverConfig.getHttpUrl(context, "/device/receiver/getLastNewEmergencyCall.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.GET);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("deviceId", deviceId);
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {

                try {

                    progressDialog.hide();

                    JsonObject rst = (JsonObject) response;
                    String result = rst.get("result").getAsString();

                    if (result.equals("success")) {

                        // This uid comes from extras.vo of the response and shadows the field; it
                        // is the value passed on to requestDeviceStatus.
                        String uid = rst.get("extras").getAsJsonObject().get("vo").getAsJsonObject().get("uid").getAsString();
                        ReceiverDevice device = EmergencyDatabaseDao.getReceiverDevice(context,deviceId);

                        if (null == device) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_f_rmec_control_mode),
                                    getResString(StringRes.src_f_rmec_not_exist_user_info));

                        } else {

                            // autoStartConnect skips the confirmation; otherwise a dialog shows
                            // the device's display nickname, and only "yes" continues.
                            if (autoStartConnect) {

                                requestDeviceStatus(uid  ,deviceId);

                            } else {

                                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                        .setTitle(getResString(StringRes.src_f_rmec_control_mode))
                                        .setMessage(context.getString(StringRes.src_f_rmec_q_can_connect_start_control, device.getDisplayNickname()))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                requestDeviceStatus(uid, deviceId);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null);
                                AlertDialog dialog = alert.create();
                                DialogUtils.show(context, dialog);
                            }
                        }

                    } else if (result.equals("processing")) {

                        // procUserType "A" picks one processing message and any other value picks
                        // another; both then end the local session because the call is already
                        // being handled.
                        String procUserType = rst.get("extras").getAsJsonObject().get("vo").getAsJsonObject().get("procUserType").getAsString();
                        if (procUserType.equals("A")) {

                            DialogUtils.showDialog(context, getResString(StringRes.src_f_rmec_control_mode),
                                    getResString(StringRes.src_a_recsv_connect_emergency_processing_a),0,true);

                        } else {
                            DialogUtils.showDialog(context, getResString(StringRes.src_f_rmec_control_mode),
                                    getResString(StringRes.src_a_recsv_connect_emergency_processing_r),0,true);
                        }

                        endEmergencyCall();

                    } else if (result.equals("empty")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_f_rmec_control_mode),
                                getResString(StringRes.src_f_rmec_no_emergency_alarm),0,true);

                    } else if (result.equals("notAllowedSubscription")) {

                        // A non-cancelable dialog whose OK opens ReceiverMainActivity with
                        // CLEAR_TOP on the call-message fragment; dismissing it by any path
                        // unregisters this view from the service.
                        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                .setTitle(getResString(StringRes.src_f_rmec_control_mode))
                                .setMessage(getResString(StringRes.src_a_rcec_not_allowed_subscription))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(context, ReceiverMainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("redirectMainFragmentType", ReceiverMainFragment.FragmentType.EmergencyCallMessage);
                                        context.startActivity(intent);
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        releaseControlListener();
                                    }
                                });
                        AlertDialog dialog = alert.create();
                        DialogUtils.show(context, dialog);

                    }else if (result.equals("emptySubscription")) {

                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_empty_subscription));

                    } else {

                        DialogUtils.showDialog(context, getResString(StringRes.src_f_rmec_control_mode),
                                getResString(StringRes.src_f_rmec_failed_req_connect));
                    }
                } catch (Exception e) {
                    logger.error("", e);
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {
                progressDialog.hide();
                DialogUtils.showDialog(context, getResString(StringRes.src_f_rmec_control_mode),
                        getResString(StringRes.src_f_rmec_failed_req_connect));
            }
        }).execute(context);
    }

    /**
     * 서버 단말의 스트림 정보를 조회 (권청자 단말)
     */
    private void requestStreamInfo() {

        // Fetches the stored stream's URI and video size by streamId without the receiver token
        // parameters; this requires emergencyStreamingMessage to be set, i.e. replay mode.
        progressDialog.show();
        String url = serverConfig.getHttpUrl(context, "/device/live/getStreamInfo.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.GET);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        // getStreamId is read on the replay message, so this must not run after endEmergencyCall
        // has nulled it.
        request.addParameter("streamId", emergencyStreamingMessage.getStreamId());
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {

                progressDialog.hide();

                try {

                    String streamUri = null;

                    JsonObject json = (JsonObject) response;
                    String result = json.get("result").getAsString();

                    if (result.equals("success")) {

                        JsonObject extras = json.getAsJsonObject("extras");
                        // streamUri and duration accept JSON null, but videoWidth and videoHeight
                        // are read directly, so a missing size throws and goes to onFailure.
                        streamUri = extras.get("streamUri").isJsonNull() ? null : extras.get("streamUri").getAsString();
                        int duration = extras.get("duration").isJsonNull() ? 0 : extras.get("duration").getAsInt();
                        int width = extras.get("videoWidth").getAsInt();
                        int height = extras.get("videoHeight").getAsInt();

                        logger.debug(">>>>>> streamUri = " + streamUri + ", extras = " + extras);

                        // The inner catch keeps a playback start error, including one from a null
                        // streamUri, out of onFailure; it is only logged and no dialog appears.
                        try {
                            showLiveStreaming(width, height, streamUri);
                        } catch (Exception e) {
                            logger.error(">>>>>>>> startPlay error:  "+e.getMessage());
                        }

                    } else if (result.equals("deletedStream")) {

                        // deletedStream shows the reason from getMediaDeletedReason, e.g.
                        // extras.reason "L" gives the out-of-storage text.
                        DialogUtils.showDialog(context, null, getResString(getMediaDeletedReason(json)), 0, true);

                    } else {

                        onFailure(request);
                    }

                } catch (Exception e) {

                    logger.error("", e);
                    onFailure(request);
                }
            }

                @Override
            public void onFailure(HttpRequest request) {
                logger.error(">>>>>>>>>>>>>>>> streaming error "+request);

                progressDialog.hide();
                DialogUtils.showDialog(context, null,  getResString(StringRes.src_a_recsv_failed_get_streaming_info), 0,true);
            }


        }).execute(context);
    }

    /**
     * 녹화파일 재생 유효성 확인 (권청자 단말)
     */
    private void requestMediaPlayValid() {

        // Checks with the server whether the stored stream may be played now; only "success"
        // continues to requestStreamInfo, and the other results end in a dialog.
        progressDialog.show();
        String url = serverConfig.getHttpUrl(context, "/device/media/play/valid.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("streamId", emergencyStreamingMessage.getStreamId());
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {

                progressDialog.hide();
                try {

                    JsonObject json = (JsonObject) response;
                    String result = json.get("result").getAsString();

                    if (result.equals("success")) {
                        logger.debug(">>>>>>>>>>>>>> requestMediaPlayValid success "+json);
                        requestStreamInfo();


                    } else if (result.equals("maxCountExceeded")) {

                        DialogUtils.showDialog(context, null, getResString(StringRes.src_a_recsv_media_play_exceeded_today), 0, true);

                    } else if (result.equals("deleted")) {

                        // When BitUtils.bitwise reports the ReceiverRecordEnabled flag, a deleted
                        // stream gets a fixed not-exist message instead of the reason-based one.
                        if(BitUtils.bitwise( serverConfig.getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.ReceiverRecordEnabled})) {

                            DialogUtils.showDialog(context, null, getResString(StringRes.src_f_rmec_not_exist_record_file_app_free), 0, true);

                        } else {
                            DialogUtils.showDialog(context, null, getResString(getMediaDeletedReason(json)), 0, true);
                        }

                    } else if (result.equals("empty")) {

                        DialogUtils.showDialog(context, null, getResString(StringRes.src_a_rcec_no_dest), 0, true);

                    } else {

                        onFailure(request);
                    }

                } catch (Exception e) {

                    logger.error("", e);
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {

                progressDialog.hide();
                DialogUtils.showDialog(context, null, getResString(StringRes.src_a_recsv_media_play_verification_failed), 0, true);
            }
        }).execute(context);
    }

    /**
     * Switches between the GPS and chat tabs by resizing both the top area and the main call view,
     * then checking the matching radio button; any other tab id leaves the layout unchanged.
     */
    public void changeTopLayout(int tabID){
        logger.debug(">>>>>>>>>>>>>> changeTopLayout : "+tabID);
        // Re-shows a top layout that resetView or init hid, except in gimcheonMode, which keeps it
        // hidden.
        if (topLayout.getVisibility() != VISIBLE && !gimcheonMode) topLayout.setVisibility(VISIBLE);
        LinearLayout.LayoutParams  layoutparams = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
        LinearLayout.LayoutParams mediaParams = (LinearLayout.LayoutParams) mainCallView.getLayoutParams();
        // dpToPx with activity requires setActivity to have run; e.g. 100 dp at density 2 gives
        // 200 px.
        if (tabID == ViewIds.layout_gps) {

            layoutparams.height = ConversionUtils.dpToPx(activity, DEFAULT_TOP_LAYOUT_HEIGHT);
            mediaParams.height = ConversionUtils.dpToPx(activity, DEFAULT_CALLVIEW_HEIGHT);
            locationListView.setVisibility(VISIBLE);
            chatListView.setVisibility(GONE);
            gpsTabButton.setChecked(true);

            topLayout.setLayoutParams(layoutparams);
            mainCallView.setLayoutParams(mediaParams);

        } else if (tabID == ViewIds.layout_chat) {

            // The chat tab gives the top area 170 dp and the call view 570 dp, 70 dp more each
            // than the GPS tab.
            layoutparams.height = ConversionUtils.dpToPx(activity, CHANGE_TOP_LAYOUT_HEIGHT);
            mediaParams.height = ConversionUtils.dpToPx(activity, CHANGE_CALLVIEW_HEIGHT);
            locationListView.setVisibility(GONE);
            chatListView.setVisibility(VISIBLE);
            chatTabButton.setChecked(true);

            topLayout.setLayoutParams(layoutparams);
            mainCallView.setLayoutParams(mediaParams);
        }
    }
    /**
     * Builds a FriendInfo from a location message by first loading the stored user for the device
     * id, then overlaying time, coordinates and address from the message.
     */
    public FriendInfo getLocationData(LocationAccessResultMessage lastData ) {

        FriendInfo friend = new FriendInfo();
        friend.setDeviceId(lastData.getDeviceId());
        // The DAO result replaces the blank object, so the name and nickname shown in labels come
        // from the database record.
        friend = EmergencyDatabaseDao.getDBUserDeviceIdByIphone(context, friend);
        friend.setTime(lastData.getTimestamp());
        friend.setLocation(new LatLng(lastData.getLatitude(), lastData.getLongitude()));
        friend.setAddr(lastData.getAddr());
        return friend;
    }

    /**
     * Must be called before init, since nearly every request callback hides this dialog without
     * checking for null.
     */
    public void setProgress(LoadingDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Called when the scroll pause ends; it refreshes only when locationList holds at least two
     * entries.
     */
    private void showLatestLocation() {

        if (locationList.size() > 1) {
            showLocation(locationList.get(0));
        }
    }

    /**
     * Copies the whole locationList into the adapter, scrolls to the newest row and updates the
     * label, but only while updates are not paused by a drag.
     */
    private void showLocation(FriendInfo lastData) {

        // 탭버튼 GPS정보 시간 변경
        if (locationListVisible) {

            // addList copies entries, so the adapter does not see later inserts into locationList
            // until the next call here.
            locationAdapter.addList(locationList);
            locationListView.scrollToPosition(LIST_POSTION_ZERO);
            setLocationLabel(lastData);

        }
    }

    /**
     * Public entry that replaces the adapter's rows with the given list and re-attaches the
     * adapter so the RecyclerView rebinds from the top.
     */
    public void locationListAdd(ArrayList<FriendInfo> locationList) {
        locationAdapter.addList(locationList);
        locationListView.setAdapter(locationAdapter);
        locationListView.scrollToPosition(0);
    }

    /**
     * Forwards the host's listener to the adapter; row taps reach it before the selection is
     * updated.
     */
    public void onLocationMarker(OnEmergencyControlMarkerListener listener) {
        locationAdapter.setEmergencyControllMarker(listener);
    }

    /**
     * 권청자측 클라이언트 연결 상태 확인
     */
    @Override
    public void onHeartBeatMessage(final EmergencyCallProcHeartBeatMessage msg) {

        // Only a heartbeat of type 2, sent by the client side, marks the client as connected; this
        // view sends type 1 itself, and later heartbeats change nothing.
        if (!inClient && msg.getType() == 2) {

            inClient = true;
            // performClick goes through onPlayMediaClicked, which now passes the inClient check
            // and calls requestBeginLiveStreaming.
            if (autoStartStreaming) playMediaButton.performClick();
        }
    }

    /**
     * 동영상 전송 시작 요청 (안드로이드 권청자)
     */
    private void onPlayMediaClicked(View btn) {

        // Without a client heartbeat the stream request is not sent, because the client would not
        // answer it.
        if( ! inClient){

            DialogUtils.showDialog(context,getResString(StringRes.src_a_rcec_not_received_client_conn_signal));
            return;
        }
        requestBeginLiveStreaming();
    }

    /**
     * Records the stop time and notifies the host through onStopBtn; it needs setButtonClick to
     * have been called. It does not release the player or the microphone.
     */
    private void stopLiveStreamingForGimcheon() {

        logger.debug(">>>>>>>>> stopLiveStreamingForGimcheon");
        stopLiveTimeMillis = System.currentTimeMillis(); // 끝난 시간
        onbuttonclick.onStopBtn();
    }

    /**
     * Records the stop time, hides the media controls, greys the media area and releases the
     * player and microphone through resertLiveStreaming.
     */
    private void stopLiveStreaming() {

        logger.debug(">>>>>>>>> stopLiveStreaming");
        stopLiveTimeMillis = System.currentTimeMillis(); // 끝난 시간

        if (null != mediaControlLayout) mediaControlLayout.setVisibility(GONE);

        try {
          if(null != mediaLayout) mediaLayout.setBackgroundColor(Color.GRAY);

        } catch (Exception e) {

            logger.debug(">>>>>>>>>>>>>>> stopLiveStreaming error >>"+e);
            resertLiveStreaming();

        }

        // resertLiveStreaming is reached on every path; when the background change throws, it runs
        // once inside the catch and again here.
        resertLiveStreaming();
    }

    /**
     * Posts message 3 so the play button returns after five seconds, then stops and drops the
     * FramePlayer and the microphone streamer; a later showLiveStreaming creates fresh ones.
     */
    public void resertLiveStreaming() {

        logger.debug(">>>>>>>>> resertLiveStreaming ");
        // 라이브 종료후 다시 재생 할수 있도록 재생 버튼 표시 예약
        uiHandler.sendEmptyMessageDelayed(3, 5000);

        // Nulling the references makes a second call harmless and lets the mic click branch detect
        // that no stream is open.
        if (null != player) {

            player.playStop();
            player = null;
        }

        if (null != localMicStreamer) {

            localMicStreamer.liveStop();
            localMicStreamer = null;
        }
    }
    /**
     * 동영상 전송 화면 시작
     *
     * @param width
     * @param height
     * @param streamUri
     */
    private void showLiveStreaming(int width, int height, final String streamUri) {

        // Splits the stream URI into server, command and stream id. It starts the microphone
        // companion stream, builds a FramePlayer source with subscribe parameters, and optionally
        // sets up recording. It then starts playback and shows the media controls.
        logger.debug(">>>>>>>>>>>>>>>>> 111 showLiveStreaming " + " width= " + width + ", height= " + height + " streamUri=" + streamUri);

        // Example "srv/app/s1": the last slash gives commandUri "srv/app" and streamId "s1"; a URI
        // with no slash unregisters the listener and returns.
        int strindex = streamUri.lastIndexOf("/");

        if (strindex == -1) {
            logger.error("stream uri syntax error");
            releaseControlListener();
            return;
        }

        logger.debug(">>>>>>>>>>>>>>showLiveStreaming " + " width= " + width + ", height= " + height + " streamUri=" + streamUri);
        String commandUri = streamUri.substring(0, strindex);
        logger.debug(">>>>>>>>>>>>>> commandUri=" + commandUri);

        String streamId = streamUri.substring(strindex + 1);
        logger.debug(">>>>>>>>>>>>>> streamId=" + streamId);

        // A second split of "srv/app" gives serverUri "srv" and command "/app" with its leading
        // slash kept, which startLocalMicrophone concatenates directly.
        int indexSlash = commandUri.lastIndexOf("/");
        if (indexSlash == -1) {

            logger.error("stream uri +syntax error");
            releaseControlListener();
            return;
        }
        // The microphone starts before the player so both streams are open together; its own URI
        // becomes "srv/app/s1-2".
        startLocalMicrophone(commandUri.substring(0, indexSlash), commandUri.substring(indexSlash), streamId);
        String cpsReceiverId = DeviceSession.getReceiverId(context);
        String cpsTokenId = DeviceSession.getReceiverToken(context);
        // Connection parameters identify a live subscribe on this stream with this receiver's id
        // and token; they are serialized to JSON inside the link below.
        FramePlayer.StreamSource source = new FramePlayer.StreamSource()
                .putConnectionParameter("type", "live")
                .putConnectionParameter("flag", "subscribe")
                .putConnectionParameter("streamId", streamId)
                .putConnectionParameter("receiverId", cpsReceiverId)
                .putConnectionParameter("tokenId", cpsTokenId);
        // The link is commandUri, "?cps=" plus the JSON parameters, "/" plus the stream id and
        // "?uid=" plus uid; the logged form leaves out the parameters.
        String uri = commandUri + "?cps=" + gson.toJson(source.getConnParams()) + "/" + streamId + "?uid=" + uid;
        logger.debug("uri = " + commandUri + "/" + streamId + "?uid=" + uid);

        source.setLink(uri);
        source.setVideoWidth(width);
        source.setVideoHeight(height);

        // control ui 변경
        playMediaButton.setVisibility(GONE);
        mediaLayout.setBackgroundColor(Color.BLACK);
        mediaLayout.setVisibility(View.VISIBLE);
        mediaSpinner.setVisibility(GONE);

        logger.debug("controls uid=[" + uid + "] deviceId=[" + deviceId + "]");

        // The FramePlayer draws into mediaLayout, which was just made visible with a black
        // background.
        player = new FramePlayer(context, source, mediaLayout);

        // Recording needs both the server feature flag and the local "receiverRecordEnabled"
        // preference, which defaults to true when unset.
        if (BitUtils.bitwise( serverConfig.getFeatureFlags(), new Enum[]{FeatureFlags.FeatureFlag.ReceiverRecordEnabled})
        && PrefUtils.get(PrefUtils.def(context)).getBoolean("receiverRecordEnabled", true)) {

            final SharedPreferences userPrefs = PrefUtils.get(context);
            final File defaultRecordPath = DefaultPaths.DEFAULT_RECORD_FILE_PATH;
            String recordFileDir = userPrefs.getString("receiverRecordFilePath", defaultRecordPath.getAbsolutePath());
            logger.debug(">>>>>>>>>>>>>> recordFileDir " + recordFileDir);

            // Android R 이상은 공용 문서 폴더 사용
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // On Android R and later the preference is ignored, and the folder is the public
                // Documents directory plus the default path.
                recordFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + defaultRecordPath.getAbsolutePath();
            }

            // The file name is the time as yyyyMMddHHmmss, the device id and the stream id joined
            // by underscores, with the recorder's output extension, placed in recordFileDir.
            final String ext = MediaRecorderWrapper.getOuputFormat();
            Date curDate = new Date();
            recordFilePath = recordFileDir + "/" + String.format("%s_%s_%s.%s", DateUtils.getDateTime("yyyyMMddHHmmss", curDate), deviceId, streamId, ext);
            logger.debug(">>>>> receiver  record file path = " + recordFilePath);

            Bundle args = new Bundle();
            // The software-recording flag is added only when the begin response asked for it, so
            // its absence in args means false.
            if (forceSwRecord) {
                args.putBoolean("forceSwRecordActivationForAndroid", true);
            }
            args.putString("uid", uid);
            args.putString("deviceId", deviceId);
            args.putString("streamId", streamId);
            args.putLong("regDate", curDate.getTime());
            args.putString("real_path", recordFilePath);

            logger.debug(">>>>>>>>>>>>>> before insertReceiverRecordFile " + args);
            // The database row for the recording is inserted before playback starts, with the same
            // path and registration time that the player receives.
            logger.debug(">>>>>>>>>>>>>> after  insertReceiverRecordFile " + EmergencyDatabaseDao.insertReceiverRecordFile(context, args));

            player.setRecordFilePath(recordFilePath);
            player.setFormat(ext);
            player.setMediaRecorderArgs(args);
        }

        // Every callback returns at once after endEmergencyCall or while the activity is
        // finishing, so teardown does not trigger dialogs or host callbacks.
        player.setStatusListener(new FramePlayer.StatusListener() {
            @Override
            public void onChanged(FramePlayer.PlayState state) {
                logger.debug("status =============== " + state);
                if( ended || activity.isFinishing() ) return;

                if( state != FramePlayer.PlayState.Playing ){
                    // Only when the player finalizes and the microphone stream is also down does
                    // the play button come back.
                    if( state == FramePlayer.PlayState.Finalize && !live ){
                        videoPlay = false;
                        if (! activity.isFinishing()) playMediaButton.setVisibility(VISIBLE);
                    }
                }
            }

            @Override
            public void onError() {

                logger.debug(">>>>>>>>>>>> frameViewer error reqLiveStop : "+reqLiveStop+", emded: "+ended );
                if ( ended || activity.isFinishing() ) return;

                // Error, finish and stop all notify the host through stopLiveStreamingForGimcheon;
                // the error case always shows a playback-failed dialog.
                stopLiveStreamingForGimcheon();
                DialogUtils.showDialog(context,getResString(StringRes.src_a_rcec_failed_media_playback));

            }

            @Override
            public void onFinish(boolean duration) {

                logger.debug(">>>>>>>>>>>> frameViewer finish reqLiveStop : "+reqLiveStop+", emded: "+ended );
                if ( ended || activity.isFinishing() ) return;

                stopLiveStreamingForGimcheon();
                // Finish shows the ended dialog only when this user did not request the stop and
                // the player reports duration true; stop ignores the duration.
                if (!reqLiveStop && duration)
                    DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_stream_transfer_ended));
            }

            @Override
            public void onStop() {

                logger.debug(">>>>>>>>>>>> frameViewer stop reqLiveStop: "+reqLiveStop+", emded: "+ended);
                if ( ended || activity.isFinishing() ) return;

                stopLiveStreamingForGimcheon();
                if (!reqLiveStop)
                    DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_stream_transfer_ended));
            }
        });

        // The start time is recorded after playStart, and the controls are raised above the player
        // surface with bringToFront and a translationZ of 1.
        player.playStart();
        videoPlay = true;
        startLiveTimeMillis = System.currentTimeMillis(); // 시작 시간
        mediaControlLayout.setVisibility(VISIBLE);
        mediaControlLayout.bringToFront();
        mediaControlLayout.setTranslationZ(1f);
    }

    /**
     * Host callbacks: full-screen tap, stop of the control session, and a shrink request that
     * carries a client string.
     */
    public interface OnButtonClickListener {

        void onFullScrBtn(); //전체

        void onStopBtn(); //중지

        void onViewmShrink(String client); //컨트롤 축소
    }

    public void setButtonClick(OnButtonClickListener listener) {

        this.onbuttonclick = listener;
    }

    /**
     * Drops chat history by swapping in an empty ChatAdapter, and empties both locationList and
     * the adapter rows.
     */
    private void resetLocationList() {

        chatAdapter = new ChatAdapter(context, LayoutRes.activity_chat_list_item);
        chatListView.setAdapter(chatAdapter);
        ArrayList<FriendInfo> list = new ArrayList<>();
        locationList.clear();
        // locationList gets a new object after clear, so any list shared earlier through the
        // adapter constructor no longer tracks it.
        locationList = new ArrayList<>();
        locationAdapter.addList(list);
        locationListView.setAdapter(locationAdapter);
    }

    /**
     * 채팅
     */
    @Override
    public void onChatMessage(ChatMessage message) {

        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>> CallView  onChatMessage text: " + message.getText() + ", name: " + message.getName());

        // Each incoming message is appended, the adapter is re-attached, and the view switches to
        // the chat tab so the new message is visible.
        chatAdapter.add(message);
        chatAdapter.notifyDataSetChanged();// 동기화
        chatListView.setAdapter(chatAdapter);
        changeTopLayout(ViewIds.layout_chat);
    }

    /**
     * 클라이언트 측 제어 종료
     */
    @Override
    public void onClientEndEmergencyCallProcMessage(ClientEndEmergencyCallProcMessage msg) {

        // The client ended control: a toast is shown, the host is told to stop, and the local
        // session is torn down.
        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>> CallView  onClientEndEmergencyCallProcMessage " + msg);
        DialogUtils.showToast(activity, getResString(StringRes.src_a_rcec_user_stopped_control));
        onbuttonclick.onStopBtn();
        endEmergencyCall();
    }

    /**
     * 강제 종료
     */
    @Override
    public void onForceStopEmergencyCallProcMessage(final ForceStopEmergencyCallProcMessage msg) {

        // The view is hidden first, then a fixed notice is shown and the session ends.
        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>> CallView  onForceStopEmergencyCallProcMessage " + msg);
        setVisibility(GONE);

        DialogUtils.showDialog(context, "강제 종료 신호가 수신되어 긴급알람을 종료합니다.");

        endEmergencyCall();
    }

    @Override
    public void onLiveOnPublishMessage(LiveOnPublishMessage msg) {

        logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>> CallView  onLiveOnPublishMessage " + msg);
        // Only the first publish message after a load-balanced begin is used; clearing
        // loadBalancing and removing message 2 keep the fallback timer from also firing.
        if (!loadBalancing) return;
        loadBalancing = false;
        // 타임아웃 해제
        uiHandler.removeMessages(2);
        logger.debug("live on publish >> " + msg.getUri());
        progressDialog.hide();
        // Starts playback with the published URI and size, taking the same path as a direct
        // begin-live success.
        showLiveStreaming(msg.getWidth(), msg.getHeight(), msg.getUri());
    }

    /**
     * 위치 업데이트 이벤트 수신
     */
    @Override
    public void onLocationAccessResult(LocationAccessResultMessage msg) {

        // The address is shortened with MapHelper before it is stored, so labels and rows show the
        // simple form.
        msg.setAddr(MapHelper.getLocaleSimpleAddress(msg.getAddr()));

        FriendInfo lastData = getLocationData( msg);
        // Inserting at index 0 keeps the list newest first; showLocation then refreshes the
        // adapter unless a drag has paused updates.
        locationList.add(0, lastData);
        showLocation(lastData);
    }

    /**
     * Unregisters this view from UserMainService so MQTT callbacks stop reaching it; it does
     * nothing if the service has no instance.
     */
    private void releaseControlListener() {

        if (null != UserMainService.getInstance()) {

            UserMainService.getInstance().updateIReceiverControlEmergencyCallListener(null);
        }
    }

    /**
     * 채팅 어댑터
     */
    public class ChatAdapter extends ArrayAdapter {

        /**
         * Row layout resource used when no recycled row is given; the context is kept for the
         * inflater.
         */
        private final int layoutResId;
        private final Context context;

        public ChatAdapter(Context context, int resId) {

            super(context, resId, new ArrayList<>());
            this.layoutResId = resId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(this.layoutResId, parent,false);
            }
            // Items are ChatMessage objects; own messages are recognised by comparing the sender
            // device id with this receiver's id.
            ChatMessage item = (ChatMessage) getItem(position);

             wrapperLayout = (LinearLayout)row.findViewById(ViewIds.wrapperLayout);
             messageLayout = (LinearLayout)row.findViewById(ViewIds.messageLayout);
             messageText = (TextView) row.findViewById(ViewIds.messageText);
             peerText = (TextView) row.findViewById(ViewIds.peerText);
             timeText = (TextView) row.findViewById(ViewIds.timeText);

            final String receiverId = DeviceSession.getReceiverId(CallEmergencyView.this.context);

            if(item.getDeviceId().equals(receiverId)) {

                peerText.setText(null);
            } else {

                peerText.setText(null);
            }

            messageText.setText(item.getText());
            Date messageDate = item.getDate();
            String time = DateUtils.getDateTime("a h:mm", messageDate != null ? messageDate : new Date());
            timeText.setText(time);

            //보낸사람과 비교 (본인 일떄 오른쪽 말풍선)
            if(item.getDeviceId().equals(receiverId)) {

                // Own messages use the right bubble and put the time before the bubble at index 0;
                // others use the left bubble with the time after it. The time view is removed and
                // re-added on every bind so recycled rows get the right order.
                messageText.setBackgroundResource(DrawableRes.bubble_right);
                wrapperLayout.setGravity(Gravity.RIGHT);
                applyGravity(peerText,Gravity.RIGHT);
                messageLayout.removeView(timeText);
                messageLayout.addView(timeText,0);

            } else {

                messageText.setBackgroundResource(DrawableRes.bubble_left);
                wrapperLayout.setGravity(Gravity.LEFT);
                applyGravity(peerText,Gravity.LEFT);
                messageLayout.removeView(timeText);
                messageLayout.addView(timeText,messageLayout.getChildCount());
            }
            timeText.setTextColor(Color.GRAY);

            messageText.setOnClickListener( new OnClickListener(){

                @Override
                public void onClick(View v) {
                }
            });


            return row;
        }
        private LinearLayout wrapperLayout;
        private LinearLayout messageLayout;
        private TextView messageText;
        private TextView peerText;
        private TextView timeText;
        private final int greenColor = Color.parseColor("#008000");
        /**
         * Sets layout gravity only when the view sits in a LinearLayout; any other parameter type
         * is left unchanged.
         */
        private void applyGravity(View view, final int gravity) {
            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).gravity = gravity;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * 위치 RecyclerView adapter
     */
    public class LocationAdapter extends RecyclerView.Adapter {

        /**
         * Receives row taps; it is null until onLocationMarker supplies it, and taps then only
         * update the selection.
         */
        public OnEmergencyControlMarkerListener emergencyControllMarker;
        /**
         * Owned by the adapter; addList copies into it, and the list constructor adopts the
         * caller's list object.
         */
        private ArrayList<FriendInfo> locations = new ArrayList<>();
        private final Context context;
        public   int    selectLocaiotnItemdPos;

        public LocationAdapter(ArrayList<FriendInfo> mList, Context context) {

            this.locations = mList;

            this.context = context;
        }

        public LocationAdapter(Context context) {

            this.context = context;
        }

        @NonNull
        @Override
        public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Each row uses the location item layout; LocationViewHolder finds the time text
            // inside it.
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_emergency_lolcation_list, parent, false);
            return new LocationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

            // The framework override casts the holder and defers to the typed overload; any
            // exception while binding is caught and logged there.
            onBindViewHolder((LocationViewHolder) holder, position);
        }

        public void onBindViewHolder(@NonNull final LocationViewHolder holder, @SuppressLint("RecyclerView") final int position)  {
            try {

                final FriendInfo info = locations.get(position);
                // Each row shows the hh:mm:ss time and, under it, a relative age from
                // AppHelper.getBeforeTime.
                String formattedDate = new SimpleDateFormat("hh:mm:ss").format(info.getTime());

                String timeAgo = AppHelper.getBeforeTime(CallEmergencyView.this.context, info.getTime());
                holder.textView.setText(formattedDate + "\n(" + timeAgo + ")");

            // 선택된 항목 여부에 따라 테두리 색 변경
            if(TextUtils.isEmpty( info.getLineNumber()) || info.getLineNumber().equals("0")){

                  // An empty lineNumber or "0" marks an unselected row, outlined in the entry's
                  // marker color; any other value marks it selected, outlined in the accent color.
                  // Position 0, the newest, has a transparent fill with black text; older rows
                  // have a dark fill with white text.
                  if(position == LIST_POSTION_ZERO ) {  //최신 통보

                      holder.textView.setBackground(createMarkerBackground(info.getMarkerColor(), Color.TRANSPARENT));
                      holder.textView.setTextColor(Color.BLACK);

                  }else{       // 이전 통보

                      holder.textView.setBackground(createMarkerBackground(info.getMarkerColor(),CallEmergencyView.this.context.getColor(ColorRes.Abit_Black)));
                      holder.textView.setTextColor(Color.WHITE);
                  }

              } else{

                  if(position == LIST_POSTION_ZERO ) {  //최신 통보

                      holder.textView.setBackground(createMarkerBackground(CallEmergencyView.this.context.getColor(ColorRes.new_color_accent), Color.TRANSPARENT));
                      holder.textView.setTextColor(Color.BLACK);

                  }else{       // 이전 통보

                       holder.textView.setBackground(createMarkerBackground(CallEmergencyView.this.context.getColor(ColorRes.new_color_accent),CallEmergencyView.this.context.getColor(ColorRes.Abit_Black)));
                      holder.textView.setTextColor(Color.WHITE);
                  }
              }
                // This listener replaces the holder's own click handler on the same text view, so
                // a tap calls the host first and then updates the selection.
                holder.textView.setOnClickListener(new View.OnClickListener() {
                    // 선택시 로케이션으로 이동
                    @Override
                    public void onClick(View view) {

                        if (emergencyControllMarker !=null){

                            emergencyControllMarker.onEmergencyControllMarkerClick(info,position);
                        }
                        // 선택 했을때 처리
                        for(int i=0 ; i<locations.size(); i++){
                            // The tapped row gets lineNumber "1" and all others "0";
                            // notifyDataSetChanged then rebinds every row with the new outline
                            // colors.
                            FriendInfo item = locations.get(i);
                            if( i == position ) item.setLineNumber("1");
                            else item.setLineNumber("0");
                            locations.set(position,info);
                        }

                        notifyDataSetChanged();
                    }
                });
            }  catch (Exception e){

                logger.error(">>>>>>>>>>>>>>>>>>>>>error onBindViewHolder "+e.getLocalizedMessage());
                logger.error(">>>>>>>>>>>>>>>>>>>>>error onBindViewHolder "+e.getMessage());
            }
        }

        @Override
        public int getItemCount() {

            return locations.size();
        }

        /**
         * Replaces all rows with copies of mList's elements; an empty mList leaves the adapter
         * empty.
         */
        public void addList(ArrayList<FriendInfo> mList) {

            if (locations.isEmpty()) {
                locations = new ArrayList<>();
            } else {
                //이전기록 삭제
                locations.clear();
            }
            // Elements are copied one by one into the adapter's own list, so later changes to
            // mList do not show until addList runs again.
            for (FriendInfo list : mList ){
                locations.add(list);
            }

            notifyDataSetChanged();
        }

        public void listAddItem(FriendInfo addItem) {

            locations.add(addItem);
            notifyDataSetChanged();
        }

        public void listDeleteItem(FriendInfo deleteItem) {

            locations.remove(deleteItem);

            notifyDataSetChanged();
        }

        public void setEmergencyControllMarker(OnEmergencyControlMarkerListener emergencyControllMarker){

            this.emergencyControllMarker = emergencyControllMarker;

        }

        public ArrayList<FriendInfo> getfriendList() {

            return locations;
        }


        public void  selectLocaiotnItemdPos(int pos){

            this.selectLocaiotnItemdPos = pos;
        }


        /**
         * Returns a rounded rectangle with a 10 px outline in color, 10 px corners and innerColor
         * as fill.
         */
        private GradientDrawable createMarkerBackground(int color,int innerColor) {

            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(LOCATION_LIST_ITEM_STROKE, color);
            drawable.setCornerRadius(LOCATION_LIST_ITEM_CORNER);
            drawable.setColor(innerColor);
              return drawable;
        }
    }

    /**
     * Holds the time text and frame of one location row; its own click handler only logs and is
     * replaced when the row is bound.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public FrameLayout frameLayout;
        public LocationViewHolder(@NonNull View itemView) {

            super(itemView);
            textView = itemView.findViewById(ViewIds.map_marker_time);
            textView.setOnClickListener(this);
            frameLayout = itemView.findViewById(ViewIds.fram_layout);

        }

        @Override
        public void onClick(View v) {

            logger.debug(">>>>>>>>>>>>>>>> 클릭! ");
        }
    }

    /**
     * Backs the recorded-media spinner: each entry is a label string, and the entry at mSelectItem
     * gets the accent background while the others are grey.
     */
    private class MediaSpinnerAdapter extends BaseAdapter {

        private final ArrayList items;
        private final Context context;
        /**
         * Starts at 0, so the first entry is highlighted until onItemSelected records another
         * position.
         */
        public int mSelectItem;


        public MediaSpinnerAdapter(Context context, ArrayList<String> items) {

            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public String getItem(int position) {

            return (String) items.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {


            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LayoutRes.item_emergency_spinner, parent, false);
            }

            TextView spinnerTextView = convertView.findViewById(ViewIds.spinner_time);
            String spinnerItem = (String) items.get(position);
            spinnerTextView.setText(spinnerItem);

            if (position == mSelectItem ) {
                spinnerTextView.setBackgroundColor(context.getColor(ColorRes.new_color_accent));

            } else {
                spinnerTextView.setBackgroundColor(Color.GRAY);
            }

            return convertView;
        }

        public void setSeletItem(int position) {

            mSelectItem = position;
        }

        /**
         * Takes the layout resource the ArrayAdapter form would, but ignores it and always
         * inflates the spinner item layout.
         */
        public MediaSpinnerAdapter(@NonNull Context context, int resource, ArrayList<String> items) {

            this(context, items);
        }
    }

    /**
     * Plays recorded media: the list is sorted, one spinner label is built per item, and selecting
     * an entry loads that item's URI into a new ExoPlayer shown in playerView.
     */
    public void playVideo(ArrayList<MediaInfo> mediaList) {
        logger.debug(">>>>>>>>>>>> playVideo : " + mediaList.size());

        // Compares types as strings in descending order, e.g. type 2 sorts before type 1; spinner
        // positions then follow this sorted order.
        Collections.sort(mediaList,new Comparator(){

            public int compare(Object o1, Object o2){

                MediaInfo item1 = (MediaInfo) o1;
                MediaInfo item2 = (MediaInfo) o2;
                return String.valueOf(item2.getType()).compareTo(String.valueOf(item1.getType()));
            }
        });

        // A previous ExoPlayer is released before a new one is built, so repeated calls do not
        // leak players.
        if (exoPlayer != null) exoPlayer.release();
        exoPlayer = new ExoPlayer.Builder(context).build();
        playerView.setVisibility(VISIBLE);
        playerView.bringToFront();
        playerView.setPlayer(exoPlayer);
        playerView.setVisibility(VISIBLE);
        ArrayList list = new ArrayList();

        // size is one less than the count, e.g. three items give 2, and it is the second number in
        // the streaming labels.
        final int size = mediaList.size() - 1;
        for (int i = 0; i < mediaList.size(); i++) {
            MediaInfo item = (MediaInfo) mediaList.get(i);
            String date = DateUtils.getDateTime("yy.MM.dd a h:mm:ss", item.getRegDate());
            String str;
            // Type 1 items always get the numbers 1 and 1; every other item gets its sorted index
            // i and size, e.g. index 0 of three shows 0 and 2.
            if (item.getType() == 1) {
                str = String.format(getResString(StringRes.main_control_spinner_autorecode_tx), 1, 1, date);

            } else {
                str = String.format(getResString(StringRes.main_control_spinner_streaming_tx), i, size, date);
            }
            list.add(str);
            logger.debug(">>>>>>>>>>>>>> str " + str + ", uri " + item.getMediaSeq());
        }
        mediaSpinner.setVisibility(VISIBLE);
        // Built with the activity as context, so setActivity must have run; labels keep the sorted
        // order, so a spinner position maps straight back into mediaList.
        MediaSpinnerAdapter dataAdapter = new MediaSpinnerAdapter(activity,list);
        mediaSpinner.setAdapter(dataAdapter);
        mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An item with an empty URI only shows a toast; otherwise the item replaces what
                // ExoPlayer holds, is prepared and played, and the controller is shown.
                final MediaInfo mSelectItem = (MediaInfo) mediaList.get(position);
                if (!TextUtils.isEmpty(mSelectItem.getMediaUri())) {
                    final MediaItem mediaItem = MediaItem.fromUri(mSelectItem.getMediaUri());
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();
                    exoPlayer.play();
                    playerView.showController();
                } else {
                    DialogUtils.showToast(activity, getResString(StringRes.main_control_spinner_error_tx));
                }
                // The selected position is recorded so rebinding keeps it highlighted, and the
                // chosen row is also colored right away.
                dataAdapter.setSeletItem(position);

                TextView selectedText = view.findViewById(ViewIds.spinner_time);
                selectedText.setBackgroundColor(context.getColor(ColorRes.new_color_accent));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * click
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {

        // The stop button asks for confirmation first, and the grey background is set before the
        // answer.
        if (v.getId() == ViewIds.mediaStopBtn) {
            showEndStreamingConfirm();
            mediaLayout.setBackgroundColor(Color.GRAY);
        } else if (v.getId() ==  ViewIds.mediaCameraFacingBtn) {

            // Camera switching works only while video is playing and flips between facing 0 and 1
            // based on the last server-confirmed facing.
            if( videoPlay) {

                // For example, with confirmed facing 0 a tap requests facing 1 and records the
                // front-facing action constant.
                if (cameraFacing == 0) {

                    requestChangeCamera(1, false);
                    currentCameraFacing = ViewIds.fontFacingAction;
                } else {

                    requestChangeCamera(0, false);
                    currentCameraFacing = ViewIds.rearFacingAction;
                }
            }

        } else if (v.getId() == ViewIds.mediaFullScrBtn) {

            updateVideoLayout(true);
            if(null != onbuttonclick ) onbuttonclick.onFullScrBtn();

        } else if (v.getId() == ViewIds.layout_gps) { // gps

            changeTopLayout(v.getId());

        } else if (v.getId() == ViewIds.layout_chat) { // chat

            changeTopLayout(v.getId());

        } else if (v.getId() == ViewIds.contral_mic) { // 마이크
            // With no open microphone stream the tap is ignored; otherwise the audio toggles and
            // the icon and toast follow the new state.
            if(null == localMicStreamer) return;

            logger.debug("local mic stgreaming >> paused? "+localMicStreamer.isAudioPaused());
            if (localMicStreamer.isAudioPaused()) {

                localMicStreamer.onAudioResume(); //마이크 켬
                micButton.setImageResource(DrawableRes.icon_mic_on);
                DialogUtils.showToast(activity, getResString(StringRes.main_control_view_usring_mic));
            } else {

                localMicStreamer.onAudioPause(); //마이크 끔
                micButton.setImageResource(DrawableRes.icon_mic_off);
                DialogUtils.showToast(activity, getResString(StringRes.main_control_view_end_mic));
            }
        } else if (v.getId() == ViewIds.contral_minimize) { // 컨트롤바 축소
            String labels = (String) controlLabelText.getTag();
            // Outside control mode, minimize hides the view and releases any ExoPlayer through
            // SLIDE_MODE_DOWN; in control mode the activity animates the panel instead.
            if (!FriendAlarmMainActivity.isEmergencyControllMode) {

                setVisibility(GONE);
                setSlideMode(SlideMode.SLIDE_MODE_DOWN);

            } else {
                activity.controllEmergencyViewAnimationEffect( null);
            }

        } else if (v.getId() == ViewIds.contral_close) { // 컨트롤 바 종료

            closeEmergencyControl();

        } else if (v.getId() == ViewIds.sendBtn) { // 채팅 전송 버튼
            // 비어있는지 확인
            if (TextUtils.isEmpty(chatInput.getText().toString())) return;

            ChatMessage newMsg = new ChatMessage(DeviceSession.getReceiverId(context));
            newMsg.setName("Client");
            newMsg.setText(chatInput.getText().toString());
            // Chat goes out on the same "/device/emergency/call/" plus uid topic as the heartbeat,
            // with this receiver's id as sender, and the input is cleared even when no MQTT client
            // exists.
            if (mqttClient != null) mqttClient.publish("/device/emergency/call/" + uid, 0, newMsg);
            chatInput.setText("");

        }
    }

    /**
     * Closing needs confirmation only in control mode; otherwise the view hides, the host is told
     * to stop and any ExoPlayer is released at once.
     */
    private void closeEmergencyControl() {
        logger.debug(">>>>>>>>>>>> emergencyControlClose  isEmergencyStreaming "+emergencyStreaming);
        // emergencyStreaming false, a replay, asks about ending the stream; true asks about
        // closing control mode.
        final int messageId = !emergencyStreaming ? StringRes.src_a_rcec_q_end_streaming : StringRes.src_a_rcec_q_close_control_mode ;

        if( FriendAlarmMainActivity.isEmergencyControllMode) {

            AlertDialog.Builder alert = new AlertDialog.Builder(context)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onEndConfirmed(dialog, which))
                    .setNegativeButton(android.R.string.no, null);
            AlertDialog dialog = alert.create();
            DialogUtils.show(context, dialog);

        } else {

            setVisibility(GONE);
            onbuttonclick.onStopBtn();
            setSlideMode(SlideMode.SLIDE_MODE_DOWN);
        }
    }

    /**
     * Confirmed stop of the live stream; the teardown runs only after the server reports success.
     */
    private void onStopConfirmed(DialogInterface dialog, int which) {
        requestStopLiveStreaming();
    }

    /**
     * In live control the server is told to end the call with type "EC" and an empty comment; in
     * replay only the local session ends. Either way the view hides and the host is told to stop.
     */
    private void onEndConfirmed(DialogInterface dialog, int which) {

        if( emergencyStreaming) {

            requestEndEmergencyCall("EC", "");

        } else {

            endEmergencyCall();
        }

        setVisibility(GONE);
        onbuttonclick.onStopBtn();
    }

    /**
     * Yes/no dialog for the stop button; only yes continues to the stop request.
     */
    private void showEndStreamingConfirm() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setMessage(StringRes.src_a_rcec_q_end_streaming)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> CallEmergencyView.this.onStopConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null);
        AlertDialog dialog = alert.create();
        DialogUtils.show(context, dialog);
    }

    /**
     * Ends the session locally first, then reports the end to the server with reason and comment;
     * uid and deviceId are not cleared by endEmergencyCall, so the request still carries them.
     */
    public void requestEndEmergencyCall(final String reason, final String comment) {

        if(progressDialog!= null ) progressDialog.show();

        // Without a server config nothing is ended, neither locally nor on the server.
        if( serverConfig == null ) return;

        endEmergencyCall();

        logger.debug(">>>>>>>>> isEmergencyStreaming is true. requestEndEmergencyCall is stopped.");
        String url = serverConfig.getHttpUrl(context, "/manager/emergency/call/end.do");
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(HttpRequestOptions.HttpMethod.POST);
        request.setResponseBody(HttpRequestOptions.ResponseType.GSON);
        request.setUseUiThread(true);
        request.addParameterMap(DeviceSession.getReceiverTokenParameterMap(context));
        request.addParameter("uid", uid);
        request.addParameter("deviceId", deviceId);
        request.addParameter("type", reason);
        request.addParameter("comment", comment);
        request.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onSuccess(HttpRequest request, Object response) {
                try {
                    if (progressDialog != null) progressDialog.hide();
                    JsonObject rst = (JsonObject) response;
                    String result = rst.get("result").getAsString();

                    // Only a non-success result shows a dialog, since the local session has
                    // already been torn down.
                    if (!result.equals("success")) {
                        DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_end_control_mode));
                    }

                } catch (Exception e) {
                    logger.error("", e);
                    onFailure(request);
                }
            }
            @Override
            public void onFailure(HttpRequest request) {
                progressDialog.hide();
                DialogUtils.showDialog(context, getResString(StringRes.src_a_rcec_failed_req_end_control_mode));
            }
        }).execute(context);
    }

    /**
     * 제어 종료 및 미디어 플레이어 해제
     */
    private void endEmergencyCall() {

        // endEmergencyCall can be reached from several paths, such as the client end, a force
        // stop, a processing result or the end request; the flag makes every call after the first
        // return early.
        if (ended) return;

        // UserMainService must have an instance here; the call is unsubscribed by uid before any
        // local state is cleared.
        UserMainService.getInstance().unsubscribeEmergencyCall(uid);
        progressDialog.hide();
        uiHandler.removeMessages(1);
        EmergencyDatabaseDao.deleteMQTTQueueTable(context);
        // Removing every pending message stops the heartbeat and cancels the load-balancing
        // fallback and any pending play-button reappearance; stopLiveStreaming below then posts a
        // fresh play-button message.
        uiHandler.removeCallbacksAndMessages(null);
        stopLiveStreaming();
        resetLocationList();
        resetView();

        // ended is set after the teardown, so the player callbacks fired during stopLiveStreaming
        // still see false until here.
        ended = true;
        FriendAlarmMainActivity.isEmergencyControllMode = false;

        emergencyStreamingMessage = null;
        logger.debug(">>>>>>> streamEnd. ended: " + ended);
    }


    /**
     * Puts the media area back to its idle state: transparent background, play button visible,
     * media controls hidden and the top area invisible while keeping its space.
     */
    public void resetView(){

        mediaLayout.setBackgroundColor(Color.TRANSPARENT);
        playMediaButton.setVisibility(VISIBLE);
        mediaControlLayout.setVisibility(VISIBLE);
        mediaControlLayout.bringToFront();
        mediaControlLayout.setVisibility(GONE);

        topLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * UP only hides the player view so the same ExoPlayer can be shown again; DOWN stops, clears
     * and releases it and nulls the field, so playVideo must build a new one.
     */
    public void setSlideMode(SlideMode mode) {

        if (mode == SlideMode.SLIDE_MODE_UP) {

            if (playerView.getVisibility() == VISIBLE) playerView.setVisibility(GONE);

        } else {

            if (exoPlayer != null) {

                exoPlayer.stop();
                exoPlayer.clearMediaItems();
                exoPlayer.release();
                exoPlayer = null;
                logger.debug(">>>>>>>>>>>>>>>>>> setSlideMode " + mode + ", video end! ");
            }
            playerView.setVisibility(GONE);
        }
    }

    /**
     * With toggle false only the common part runs: the spinner is hidden and the media controls
     * are raised. With toggle true the method flips between full screen and the normal layout
     * based on fullScreen.
     */
    public void updateVideoLayout(boolean toggle) {

        final View controlTopLayout = findViewById(ViewIds.toplayout_control);
        final View controlLabelLayout = findViewById(ViewIds.control_label_layout);
        final View topButtonLayout = findViewById(ViewIds.topbtn_layout);
        mediaSpinner.setVisibility(GONE);
        mediaControlLayout.setVisibility(VISIBLE);
        mediaControlLayout.bringToFront();

        // Full screen hides the headers, forces landscape and gives both the call view and this
        // view MATCH_PARENT height; the cast means this view's parent must use
        // RelativeLayout.LayoutParams.
        if (toggle && !fullScreen) {

            // 전체 화면으로 전환
            fullScreen = true;
            topLayout.setVisibility(GONE);
            controlTopLayout.setVisibility(GONE);
            controlLabelLayout.setVisibility(GONE);
            topButtonLayout.setVisibility(GONE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            LinearLayout.LayoutParams mediaParams = (LinearLayout.LayoutParams) mainCallView.getLayoutParams();
            mediaParams.height = LayoutParams.MATCH_PARENT;
            mainCallView.setLayoutParams(mediaParams);

            RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) getLayoutParams();
            viewParams.height = LayoutParams.MATCH_PARENT;
            setLayoutParams(viewParams);

        } else if (toggle && fullScreen) {

            // 기본 화면으로 복귀
            fullScreen = false;
            topLayout.setVisibility(VISIBLE);
            controlTopLayout.setVisibility(VISIBLE);
            controlLabelLayout.setVisibility(VISIBLE);
            topButtonLayout.setVisibility(VISIBLE);
            // Returning restores portrait, bottom gravity and the 500 dp call view height, then
            // clicks the GPS tab so changeTopLayout reapplies the 100 dp top height.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setGravity(Gravity.BOTTOM);

            LinearLayout.LayoutParams mediaParams = (LinearLayout.LayoutParams) mainCallView.getLayoutParams();
            mediaParams.height = ConversionUtils.dpToPx(activity, DEFAULT_CALLVIEW_HEIGHT);
            mainCallView.setLayoutParams(mediaParams);
            gpsTabButton.performClick();
        }
    }

    /**
     * Publishes a type 1 heartbeat for this uid on the call topic; the client side answers with
     * type 2, which onHeartBeatMessage uses to mark the client as connected.
     */
    private void sendHeartBeatMessage() {

        EmergencyCallProcHeartBeatMessage msg = new EmergencyCallProcHeartBeatMessage("RECEIVER_CONTROL_HEARTBEAT");
        msg.setUid(uid);
        msg.setType(1);
        logger.debug(">>>>>>>>>> emergency call view  sendHeartBeatMessage : "+ msg);
        if (null != mqttClient) mqttClient.publish("/device/emergency/call/" + uid, 0, msg);
    }
}
