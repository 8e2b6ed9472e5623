package com.lanravex.android.emergency.activity.friendalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.user.EmergencySoundDialog;
import com.lanravex.android.emergency.activity.user.StartEmergencyScreenActivity;
import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.PublicBroadcastToaster;
import com.lanravex.android.emergency.service.ReceiverMainService;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.lanravex.android.emergency.ui.CallEmergencyView;

import app.config.RawResourceIds;
import app.config.StringRes;
import app.model.FriendInfo;
import app.naver.NaverMapFragment;
import app.util.AppHelper;
import app.util.DeviceSession;
import app.util.PlayStateHolder;
import app.widget.LoadingDialog;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 친구 알림 메인 화면 (사용자 홈): 친구 마커 지도, 친구 메뉴 (바텀시트), 긴급호출 제어 뷰.
 */
public class FriendAlarmMainActivity extends BaseActivity implements FriendItemBottomSheet.FriendMenuListener, FriendShareBottomSheet.ShareDismissListener {

    // 화면이 하나도 시작되지 않은 프로세스 (부팅, 알람으로 깨어남) 는 백그라운드
    public static boolean isAppBackground = true;
    public static boolean isEmergencyControllMode;

    public static final double DEFAULT_MAP_ZOOM_LEVEL = 16;

    public static final int ID_SHEET_MENU_ITEM1 = R.id.bottom_sheet_menu_item1;
    public static final int ID_SHEET_MENU_ITEM2 = R.id.bottom_sheet_menu_item2;
    public static final int ID_SHEET_MENU_ITEM3 = R.id.bottom_sheet_menu_item3;
    public static final int ID_SHEET_MENU_ITEM4 = R.id.bottom_sheet_menu_item4;
    public static final int ID_SHEET_MENU_ITEM5 = R.id.bottom_sheet_menu_item5;
    public static final int ID_SHEET_MENU_ITEM7 = R.id.bottom_sheet_menu_item7;
    public static final int ID_SHEET_MENU_ITEM8 = R.id.bottom_sheet_menu_item8;

    public interface ListViewProvider {
        View getListView();
    }

    public interface LoadListener {
        void onLoaded(ListViewProvider provider);

        void onRefreshed(ListViewProvider provider);
    }

    public FriendItemBottomSheet bottomFriendItemFragment = new FriendItemBottomSheet();
    public List<FriendInfo> mMainFriendList = new ArrayList<>();
    public String mSelectedDeviceId;
    public String friendDeviceId;
    // NaverMapFragment 의 마커 깜빡임 타이머가 보내는 메시지를 받는다
    public Handler handler = super.handler;
    public Animation blinkEffect;

    private NaverMapFragment naverMapFragment;
    private CallEmergencyView callEmergencyView;
    private View controlButton;
    private View sosButton;
    private boolean blinkHidden;
    // 서비스가 재생 중인 신호음 (없으면 -1)
    private int playingSignalResId = -1;
    // 긴급호출이 온 친구, 위치를 공유 중인 친구 (기기 id): 목록을 다시 읽어도 마커에 남는다
    private final Set<String> alarmDeviceIds = new HashSet<>();
    private final Set<String> sharingDeviceIds = new HashSet<>();

    public static Drawable getThumbnailResource(Context context, String imagePath, String deviceId) {
        if (imagePath == null || !new File(imagePath).exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_friend_alarm_main);
        friendDeviceId = getIntent().getStringExtra("friendDeviceId");
    }

    @Override
    protected void updateUi() {
        naverMapFragment = new NaverMapFragment(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.friendAlarmMapFrame, naverMapFragment).commit();

        callEmergencyView = findViewById(R.id.friendAlarmCallView);
        callEmergencyView.setActivity(this);
        callEmergencyView.setProgress(new LoadingDialog(this));
        callEmergencyView.setButtonClick(new CallEmergencyView.OnButtonClickListener() {
            @Override
            public void onFullScrBtn() {
                // 제어 뷰가 전체 화면 (가로) 이면 액션바를 가린다
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }

            @Override
            public void onStopBtn() {
                // 관제 종료: 제어 뷰와 깜빡이는 제어 버튼을 내린다
                isEmergencyControllMode = false;
                callEmergencyView.setVisibility(View.GONE);
                controlButton.clearAnimation();
                controlButton.setVisibility(View.GONE);
            }

            @Override
            public void onViewmShrink(String client) {
                controllEmergencyViewAnimationEffect(null);
            }
        });
        controlButton = findViewById(R.id.friendAlarmControlBtn);
        controlButton.setOnClickListener(v -> controllEmergencyViewAnimationEffect(null));
        // 위치를 공유할 친구 고르기: 고른 친구에게 안심귀가 / 위치공유 메시지가 간다 (share_tracking)
        findViewById(R.id.friendAlarmShareBtn).setOnClickListener(v -> new FriendShareBottomSheet(this).show(getSupportFragmentManager(), "friend_share_bottom_sheet"));
        sosButton = findViewById(R.id.friendAlarmSosBtn);
        // 카운트다운 뒤에 긴급호출 (취소하면 보내지 않는다)
        sosButton.setOnClickListener(v -> startActivity(new Intent(this, StartEmergencyScreenActivity.class)));
    }

    @Override
    protected void begin() {
        loadFriendList();

        String uid = getIntent().getStringExtra("uid");
        if (uid != null && getIntent().getStringExtra("type") != null) {
            // 알림 기록의 끝난 긴급호출 (type 이 있다): 관제가 아니라 그 호출의 위치 요약 (FriendAlarmEmergencyCallFragment 의 다른 갈래와 같이)
            startActivity(new Intent(this, com.lanravex.android.emergency.activity.user.receiver.ReceiverMainEmergencyCallLocationMapActivity.class).putExtras(getIntent()));
            finish();
        } else if (uid != null) {
            // 긴급호출 알림에서 열린 경우: 제어 뷰로 바로 연결
            isEmergencyControllMode = true;
            callEmergencyView.setVisibility(View.VISIBLE);
            callEmergencyView.init(app.getConfig(), getIntent().getStringExtra("deviceId"), uid,
                    getIntent().getBooleanExtra("autoStartConnect", false),
                    getIntent().getBooleanExtra("autoStartStreaming", false), true,
                    (ReceiverMessage.EmergencyCallStreamingMessage) getIntent().getSerializableExtra("message"));
        }

        // 알림, 바로가기, 워치에서 넘어온 긴급호출 / 신호음 요청 (UserMainActivity 와 같이)
        if (getIntent().getBooleanExtra("playCall", false)) {
            Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
            if (!TextUtils.isEmpty(getIntent().getStringExtra("callType"))) {
                intent.putExtra("callType", "W");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (getIntent().getBooleanExtra("playSignal", false)) {
            showEmergencySoundDialog();
        } else if (uid == null) {
            // 공지 팝업 (ReceiverMainActivity 와 같이)
            UserMainActivity.showPopupNotice(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_friend_alarm_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 설정, 공지사항, 미디어 파일, 라이선스... 가 있는 드로어 화면
        if (item.getItemId() == R.id.userMainMenuAction) {
            startActivity(new Intent(this, UserMainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 신호음 선택 (사이렌 / 비명): 고른 소리를 서비스가 최대 음량으로 재생한다
     */
    public void showEmergencySoundDialog() {
        final EmergencySoundDialog dialog = new EmergencySoundDialog(this);
        dialog.setOnPlayListener(new EmergencySoundDialog.PlaybackListener() {
            @Override
            public boolean isPlaying(PlayStateHolder ph) {
                ph.setValue(playingSignalResId);
                return playingSignalResId != -1;
            }

            @Override
            public void onPlay(int signalResId) {
                playingSignalResId = signalResId;
                LocalBroadcastManager.getInstance(FriendAlarmMainActivity.this).sendBroadcast(new Intent(PublicBroadcastToaster.getPrivateAction(signalResId == RawResourceIds.sound_scream
                        ? UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SCREAM : UserNotificationCenter.ACTION_NOTIFICATION_EMERGENCY_SECOND_SIREN)));
                dialog.dismiss();
            }

            @Override
            public void onStop() {
                LocalBroadcastManager.getInstance(FriendAlarmMainActivity.this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_REQ_STOP"));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadFriendList() {
        mMainFriendList.clear();
        for (FriendInfo friend : EmergencyDatabaseDao.getAllFriendList(this)) {
            if (friend.getLocation() != null) {
                friend.setAlarm(alarmDeviceIds.contains(friend.getDeviceId()));
                friend.setLocationSharing(sharingDeviceIds.contains(friend.getDeviceId()));
                mMainFriendList.add(friend);
            }
        }
    }

    @Override
    protected void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS");
        filter.addAction("com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD");
        // 화면이 열려 있을 때 친구의 위치 응답 (ReceiverMainService): 저장하고 마커를 옮긴다
        filter.addAction("com.lanravex.android.emergency.ACTION_RECEIVER_USER_LOCATION");
        filter.addAction("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STOPPED");
        // 친구의 긴급호출, 위치공유 / 안심귀가 지점 (ReceiverMainService)
        filter.addAction("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE");
        filter.addAction("com.lanravex.android.emergency.ACTION_ADD_SHARE_LOCATION_MESSAGE_DATA");
        filter.addAction("com.lanravex.android.emergency.ACTION_ADD_SAFE_RETURN_MESSAGE_DATA");
        registerPrivateBroadcastReceiver(filter);
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_EMERGENCY_CALL_STATUS")) {
            naverMapFragment.updateEmergencyCallStatus((UserNotificationCenter.NotificationStatus) intent.getSerializableExtra("status"));
        } else if (intent.getAction().equals("com.lanravex.android.emergency.service.ACTION_PLAY_SIGNAL_STOPPED")) {
            playingSignalResId = -1;
        } else {
            if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_RECEIVER_USER_LOCATION")) {
                ReceiverMainService.saveFriendLocation(context, (LocationAccessResultMessage) intent.getSerializableExtra("msg"));
            } else if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_RECEIVER_DEVICE_RELOAD")) {
                // 친구가 새로 승인됨: 보호자 id 를 다시 받아 두면 공유 선택이 그 친구를 고를 수 있다
                StartUpActivity.syncGuardianReceiverIds(context);
            } else if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_RECEIVER_EMERGENCY_CALL_MESSAGE")) {
                // 긴급호출 알림 (21002): 그 친구의 마커가 깜빡이고, 누르면 알림 기록을 연다; 종료 (21004) 면 보통 마커로
                ReceiverMessage.EmergencyCallMessage message = (ReceiverMessage.EmergencyCallMessage) intent.getSerializableExtra("message");
                if (message.getCmd() == 21002) {
                    alarmDeviceIds.add(message.getDeviceId());
                } else if (message.getCmd() == 21004) {
                    alarmDeviceIds.remove(message.getDeviceId());
                }
            } else {
                // 위치공유 / 안심귀가 지점: 그 친구는 위치 공유 중, 지점은 지도에
                ReceiverMainFragment.ShareLocationData data = (ReceiverMainFragment.ShareLocationData) intent.getSerializableExtra("data");
                sharingDeviceIds.add(data.getDeviceId());
                naverMapFragment.changeMap(data);
            }
            screenReflashLogic();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == 1003) {
            // 알림이 온 친구 마커 깜빡임: 긴급호출 중인 친구 모두 함께
            blinkHidden = !blinkHidden;
            for (FriendInfo friend : mMainFriendList) {
                if (!friend.isAlarm()) {
                    continue;
                }
                if (blinkHidden) {
                    naverMapFragment.removeOneMarker(friend.getDeviceId());
                } else {
                    naverMapFragment.createMarker(friend);
                }
            }
        }
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void resume() {
        // 다른 화면에 가려 있던 동안 저장된 친구 위치를 다시 그린다
        screenReflashLogic();
    }

    @Override
    public void destroy() {
        isEmergencyControllMode = false;
        naverMapFragment.createBlinkAniMarkerClose();
    }

    public void initMap() {
        FriendInfo alarmFriend = null;
        for (FriendInfo friend : mMainFriendList) {
            naverMapFragment.createMarker(friend);
            if (friend.isAlarm()) {
                alarmFriend = friend;
            }
        }
        // 깜빡임 타이머는 하나 (긴급호출 중인 친구가 없으면 멈춘다)
        naverMapFragment.createBlinkAniMarker(alarmFriend);
        FriendInfo me = getUSerLocationDetault();
        if (me != null) {
            naverMapFragment.createMarkerUser(me);
        }
    }

    public void screenReflashLogic() {
        loadFriendList();
        naverMapFragment.allMarkerDelete();
        initMap();
    }

    public FriendInfo getUSerLocationDetault() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
        } catch (SecurityException e) {
            log.error("", e);
        }
        if (location == null) {
            return null;
        }
        FriendInfo me = new FriendInfo();
        me.setDeviceId(DeviceSession.getDeviceId(this));
        me.setFriend(false);
        me.setTime(location.getTime());
        me.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        return me;
    }

    public boolean isGimcheonApp() {
        return !TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon");
    }

    public int getMarkerColor(String deviceId) {
        for (FriendInfo friend : mMainFriendList) {
            if (friend.getDeviceId().equals(deviceId)) {
                return friend.getMarkerColor();
            }
        }
        return Color.parseColor("#FB8686");
    }

    public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public Bitmap createCustomMarker(Context context, FriendInfo data) {
        View marker = LayoutInflater.from(context).inflate(R.layout.googlemap_custom_marker, null);

        Drawable thumbnail = getThumbnailResource(context, data.getProfileThumbnailImagePath(), data.getDeviceId());
        CircleImageView markerImage = marker.findViewById(R.id.user_dp);
        markerImage.setBorderColor(getMarkerColor(data.getDeviceId()));
        markerImage.setImageDrawable(thumbnail == null ? ContextCompat.getDrawable(context, R.drawable.img_left_profile) : thumbnail);

        TextView nameText = marker.findViewById(R.id.name);
        if (data.isFriend()) {
            nameText.setText((data.getNickname() == null ? data.getName() : data.getNickname()) + "\n("
                    + AppHelper.getBeforeTime(context, data.getTime() == 0L ? data.getRegDate() : data.getTime()) + ")");
        } else {
            nameText.setText(getString(StringRes.main_my_position));
        }
        ImageView markerView = marker.findViewById(R.id.custom_marker_view);
        markerView.setColorFilter(getMarkerColor(data.getDeviceId()));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        marker.setLayoutParams(new ViewGroup.LayoutParams(52, ViewGroup.LayoutParams.WRAP_CONTENT));
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, marker.getMeasuredWidth()), Math.max(1, marker.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        marker.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void showBottomSheetMenu() {
        if (!bottomFriendItemFragment.isAdded()) {
            bottomFriendItemFragment.show(getSupportFragmentManager(), "friend_item_bottom_sheet");
        }
    }

    public void bottomSheetPutInData(FriendInfo friend, int position) {
        mSelectedDeviceId = friend.getDeviceId();
        bottomFriendItemFragment.putInData(friend, position);
    }

    public void startReceiverMainFragment(String deviceId, String displayName) {
        Intent intent = new Intent(this, FriendAlarmReceiverMainActivity.class);
        intent.putExtra("friendDeviceID", deviceId);
        intent.putExtra("friendName", displayName);
        startActivity(intent);
    }

    public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus status) {
        log.debug("emergency call status >> " + status);
        // 긴급호출이 접수되어 진행 중이면 다시 누를 수 없다
        sosButton.setEnabled(status != UserNotificationCenter.NotificationStatus.EmergencyCallStatusNew
                && status != UserNotificationCenter.NotificationStatus.BeginEmergencyCall);
    }

    // 제어 뷰 최소화 <-> 복원 (최소화 중에는 제어 버튼이 깜빡인다)
    public void controllEmergencyViewAnimationEffect(Object unused) {
        if (callEmergencyView.getVisibility() == View.VISIBLE) {
            callEmergencyView.setVisibility(View.GONE);
            controlButton.setVisibility(View.VISIBLE);
            blinkEffect = new AlphaAnimation(1f, 0.2f);
            blinkEffect.setDuration(500);
            blinkEffect.setRepeatMode(Animation.REVERSE);
            blinkEffect.setRepeatCount(Animation.INFINITE);
            controlButton.startAnimation(blinkEffect);
        } else {
            if (blinkEffect != null) {
                blinkEffect.cancel();
            }
            controlButton.clearAnimation();
            controlButton.setVisibility(View.GONE);
            callEmergencyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnMenuItemClick(View item, FriendInfo friendInfo) {
        String name = friendInfo.getNickname() == null ? friendInfo.getName() : friendInfo.getNickname();
        if (item.getId() == ID_SHEET_MENU_ITEM1) {
            startReceiverMainFragment(friendInfo.getDeviceId(), name);
        } else if (item.getId() == ID_SHEET_MENU_ITEM2) {
            Intent intent = new Intent(this, FriendAlarmLogActivity.class);
            intent.putExtra("friendDeviceID", friendInfo.getDeviceId());
            intent.putExtra("friendName", name);
            startActivity(intent);
        } else {
            // 이름/번호 변경, 삭제, 안심영역, 전화는 친구 목록 화면에서
            startActivity(new Intent(this, FriendListSortActivity.class));
        }
        bottomFriendItemFragment.dismiss();
    }

    @Override
    public void OnMenuCheckClick(View item, FriendInfo friendInfo, boolean checked) {
        if (item.getId() == R.id.toggle_show_marker) {
            friendInfo.setShowInMap(checked);
        } else if (item.getId() == R.id.toggle_show_path) {
            friendInfo.setPathShare(checked);
            showPath(friendInfo, checked);
        }
        naverMapFragment.createMarker(friendInfo);
    }

    // 지도에 경로 표시: 그 친구의 가장 최근 안심귀가 / 위치공유 지점들을 잇는다 (끄면 지운다)
    private void showPath(FriendInfo friend, boolean show) {
        HashMap<String, String> last = EmergencyDatabaseDao.getReceiverLastTrackingMessage(this, friend.getDeviceId());
        if (!show || last == null || last.isEmpty()) {
            naverMapFragment.removeAllPolylines();
            naverMapFragment.removeAllMarker();
            return;
        }
        naverMapFragment.messageFragmentLoadFinish(friend.getName(), "safe".equals(last.get("table"))
                ? EmergencyDatabaseDao.getReceiverSafeReturn(this, friend.getDeviceId(), last.get("session_id"))
                : EmergencyDatabaseDao.getReceiverShareLocation(this, friend.getDeviceId(), last.get("session_id")), true);
    }

    @Override
    public void onLocationShareDismiss(ArrayList<FriendInfo> list) {
        for (FriendInfo friend : list) {
            EmergencyDatabaseDao.updateTrackingShareDevice(this, friend.getDeviceId(), friend.isMyShareTracking());
        }
    }

    @Override
    public void OnMenuDismiss(FriendInfo friendInfo, boolean checked) {
        mSelectedDeviceId = null;
    }
}
