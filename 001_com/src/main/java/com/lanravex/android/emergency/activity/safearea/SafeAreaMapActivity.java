package com.lanravex.android.emergency.activity.safearea;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravex.android.emergency.R;
import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.IntroGuideActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.BaseUserFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.DeviceMessage;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.LocationTrackingMode;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.UiSettings;
import com.naver.maps.map.overlay.CircleOverlay;
import com.naver.maps.map.overlay.InfoWindow;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PolygonOverlay;
import com.naver.maps.map.overlay.PolylineOverlay;
import com.naver.maps.map.util.FusedLocationSource;
import com.naver.maps.map.util.MarkerIcons;

import de.hdodenhof.circleimageview.CircleImageView;

import app.http.HttpRequestOptions.BodyType;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;
import app.http.HttpRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.FriendInfo;

import org.json.JSONException;
import org.json.JSONObject;

import tourguide.tourguide.ChainTourGuide;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;

import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.PrefUtils;
import app.util.AppHelper;

import app.widget.LoadingDialog;

public class SafeAreaMapActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Broadcast action whose handler reloads the area list and redraws the map, but only when the
     * intent carries a true "data_change" extra.
     */
    public static final String ACTION_REFLASH_SAFE_AREA_DATA = "com.lanravex.android.emergency.receiver.ACTION_REFLASH_SAFE_AREA_DATA";
    public static final String ACTION_ADD_CONTROL_LOCATION_MESSAGE = "com.lanravex.android.emergency.receiver.ACTION_ADD_CONTROL_LOCATION_MESSAGE";
    /**
     * Opaque red that marks a selected polygon. togglePolygonSelection tells selected from
     * unselected by comparing a polygon's fill with exactly this value, so no unselected fill may
     * use the same color.
     */
    public static final int CLICK_FILL_COLOR = 0xFFFF0000;
    /**
     * Stroke color used when drawing server-supplied areas that are neither ADD_S nor ADD_MANUAL.
     */
    public static final int CLICK_STROEKE_COLOR = 0xFFFF0000;
    public static final int UNCLICK_FILL_COLOR = 0x00000000;
    public static final int UNCLICK_STROKE_COLOR = 0xFFFF0000;
    /**
     * Alpha 50 of 255 keeps these fills translucent so the map stays readable under overlapping
     * areas. Red fills the areas whose type is neither ADD_S nor ADD_MANUAL.
     */
    public static final int RED_50 = Color.argb(50, 255, 0, 0);
    /**
     * Fill for manual areas, which are drawn as circles from a center and a radius, and for the
     * circle the user is currently placing.
     */
    public static final int GREEN_50 = Color.argb(50, 0, 255, 0);
    /**
     * Fill used for ADD_S areas when they are drawn from a list.
     */
    public static final int YELLO_50 = Color.argb(50, 255, 255, 0);
    /**
     * A single Gson instance parses every server and boundary response and serializes the upload
     * list.
     */
    private final Gson gson = new Gson();
    private String userName;
    private Button autoBtn;
    private String nowAddres;
    /**
     * Set from the "receiver_id" extra. requestSafeAreaByMy keeps only the server entry whose
     * receiverId equals this value, so while it is null no entry is kept.
     */
    private String receiverId = null;
    private String deviceId;
    /**
     * Self reference assigned first in create(). Dialogs, toasts and requests use it as their
     * Context, including inside anonymous callbacks where `this` is the callback.
     */
    private SafeAreaMapActivity mapActivity;
    /**
     * Loading overlay shown before each request and hidden again in that request's listener paths.
     */
    private LoadingDialog progressView;
    private final String TAG_SEARCH_FRAGMENT = "search_fragment";

    private AppCompatSeekBar radiusSeekBar;
    private SafeAreaListAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Items currently drawn on the map, in drawing order. An item's index is the tag on its
     * polygon and marker. The adapter is built over this same list object, not a copy.
     */
    private ArrayList<SafeAreaListItemVo> locationList = new ArrayList<>();
    /**
     * Copy of the adapter list taken when auto-input starts. safeLocationList hides candidates
     * whose id is in it, and uploadSafeAreaFromData appends it to the upload so existing areas are
     * kept, then empties it.
     */
    private final ArrayList<SafeAreaListItemVo> savedList = new ArrayList<>();
    /**
     * Marker data for the tracked person, built in updateUi. For the own device isFriend is false,
     * which gives the marker the own-position label and fixed tint.
     */
    private FriendInfo friendData;

    /**
     * TYPE_MY shows the own device's areas with map tap handlers detached. TYPE_FRIEND enables
     * taps, selection and the auto-input button.
     */
    public enum StartType{
        TYPE_MY,
        TYPE_FRIEND
    }
    /**
     * Replaced in create() by the serialized "start_type" extra.
     */
    public StartType start_type = StartType.TYPE_FRIEND;

    /**
     * Chooses the boundary layer and attribute filter in requestBorderAreaSido. It also decides
     * which region code property getDataAndDrawCircle reads from each feature.
     */
    public enum SearchType {
        TYPE_SIDO,
        TYPE_SIGUN,
        TYPE_DONG,
        TYPE_SIGUN_SERACH,
        TYPE_DONG_SERACH
    }


    public TextView radiusLabel;
    public TextView radiusSize;
    public SearchType default_search_type = SearchType.TYPE_DONG_SERACH;
    /**
     * Radius in meters for a new manual area. The seek bar listener writes it as progress times
     * ten, so it moves in 10 m steps; the initial 100 matches progress 10.
     */
    public int userInputRaduis = 100;
    /**
     * Holds the radius seek bar. It is visible only while a circle is being placed, or while the
     * first-visit tour is showing.
     */
    public LinearLayout radiusLayout;
    /**
     * Holds the add-all, add-selected and cancel buttons. It is shown only during auto-input, and
     * drawUserInputCircle draws nothing while it is visible.
     */
    public LinearLayout autoAddLayout;
    public LinearLayout btnLayout = null;
    public LinearLayout listLayout = null;

    public final int SAFE_AREA_MAP_REQUEST_CODE = 5060;

    private LatLng nowPosition;

    /**
     * Digits of the last region code after its first two characters, written by
     * getDataAndDrawCircle. For example, a code of "41135" stores 135.
     */
    public int selectSigunCode = 0;
    public static final int SAFE_AREA_CEHECK_EVENT_REQUET_CODE = 22222;

    /**
     * String form of the list last drawn by loadMapPolygonDrawByMy. uploadSafeAreaFromData skips
     * the request when the new list prints the same text; null makes the next upload go out
     * regardless.
     */
    private String OriVersion;
    /**
     * True when the server's list hash differs from the hash stored at the previous fetch. It is
     * written in requestSafeAreaByMy.
     */
    private boolean isSafeAreaListChange = false;

    /**
     * Selects the wording of the save confirmation: manual circles use one message, auto-added
     * list items use another.
     */
    private final int POPUP_MODE_MANUAL = 1000;
    private final int POPUP_MODE_AUTO = 1001;

    /**
     * Scratch bitmap and canvas for createCustomMarker. Each call replaces both with a bitmap
     * sized to the freshly measured marker view.
     */
    private Bitmap mTemoBitmap = null;
    private Canvas mTempCanvas = null;

    /**
     * Only the fragment that matches defaultMapType is created in updateUi; the other stays null.
     * Each access below is therefore guarded by a defaultMapType test or a null check.
     */
    private  SafeAreaNaverFragment safeAreaNaverFragment;
    private  SafeAreaGoogleFragment safeAreaGoogleFragment;

    public Button autoAddAll;
    public Button autoAddOne;
    public Button autoAddCancel;

    @Override
    protected void register() {
        // Listens for both actions through the private receiver; only the refresh action has a
        // branch in handleBroadcastMessage.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ADD_CONTROL_LOCATION_MESSAGE);
        intentFilter.addAction(ACTION_REFLASH_SAFE_AREA_DATA);
        registerPrivateBroadcastReceiver(intentFilter);
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void handleMessage(Message message) {
        log.debug(">>>>>>>>>>>>> handleMessage " + message);
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(ACTION_REFLASH_SAFE_AREA_DATA)){
            boolean isReflash = intent.getBooleanExtra("data_change", false);
            log.debug(">>>>>>>>>>>>> handleBroadcastMessage " + isReflash);
            // The steps run in order: reset, clear the list, clear the Google map, refetch for the
            // current mode, then redraw the person icon.
            if(isReflash){
                // Reset here and set again once the refetch reaches loadMapPolygonDrawByMy. Until
                // then, any upload is sent without the unchanged-list check.
                OriVersion = null;
                // Emptied before the refetch so the redrawn items get indexes from zero that match
                // their new tags.
                locationList.clear();
                if(defaultMapType==MapType.GoogleMap){
                    // On Google, a single clear() removes every polygon, marker and circle from
                    // the map, including the person icon, which is why the icon is redrawn below.
                    safeAreaGoogleFragment.googleMap.clear();
                }
                if(start_type ==  StartType.TYPE_MY) {
                    requestSafeAreaByMy();
                } else {
                    requestSafeAreaByFriend();
                }
                // The icon is placed at the location stored in friendData, not at nowPosition.
                googlemapDrawFriendIcon(friendData.getLocation(), friendData);
            }

        }
    }

    @Override
    protected void resume() {

    }

    @Override
    protected void begin() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channel for incoming area-check results: high importance, a vibration pattern of 300 ms
        // delay, 200 ms buzz and 100 ms pause, and no sound. Creating a channel id that already
        // exists does not reset the user's settings for it.
        NotificationChannel channel = new NotificationChannel("notification.receiver.SAFE_AREA", "안전구역 수신", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("상대방의 안전구역 검사 결과를 표시하는 알림입니다");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{300, 200, 100});
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void destroy() {
        // When the adapter still lists at least one area, the area check alarm is scheduled
        // through UserMainService as the screen goes away. An empty list schedules nothing.
        if (adapter.getAdapterList().size() > 0) {
            UserMainService.setSafeAreaCheckAlarmManager(mapActivity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow closes the screen. The method returns true for every item id, so no menu
        // item falls through to other handlers.
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void create() {
        // A theme is applied only when a config target is set, and one particular target value
        // also recolors the action bar with the dark primary color.
        if(app.getConfig().getTarget() != null) {
            setTheme(R.style.AppTheme);
            if(!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
                ColorDrawable colorDrawable = new ColorDrawable(getColor(R.color.color_primary_dark));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
            }
        }

        // Locks the screen to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_safe_area_map);

        this.mapActivity = this;
        // The overlay is created once here and shown and hidden around every request.
        progressView = new LoadingDialog(this.mapActivity);
        progressView.setBackgroundColor(ContextCompat.getColor(this.mapActivity, R.color.fragment_loading_progress_background));

        Intent intent = getIntent();
        userName = intent.getStringExtra("name");
        receiverId = intent.getStringExtra("receiver_id");
        nowAddres = intent.getStringExtra("addr");
        deviceId = intent.getStringExtra("deviceId");

        // Missing coordinate extras default to 0, which gives a starting position of (0, 0).
        double userLon = intent.getDoubleExtra("loc_lon",0);
        double userLat = intent.getDoubleExtra("loc_lat",0);
        nowPosition = new LatLng(userLat, userLon);

        start_type = (StartType) intent.getSerializableExtra("start_type");
        // In own mode the start point is replaced by the own coordinates. findMyLocation then asks
        // for the last known fix, which can overwrite nowPosition later.
        if(start_type == StartType.TYPE_MY){
            double myLon = intent.getDoubleExtra("my_lon",0);
            double myLat = intent.getDoubleExtra("my_lat",0);
            nowPosition = new LatLng(myLat, myLon);
            findMyLocation();
        }


        log.debug(">>>>>>>>>>>>>> SafeAreaMapActivity addr: " + nowAddres+ ", userNAme : " + userName + ", nowPosition: " + nowPosition + ",  deviceId : " + deviceId + ", start_type : " + start_type + ", targetId :" + receiverId);
    }

    private void findMyLocation() {
        FusedLocationProviderClient  locationProvider = LocationServices.getFusedLocationProviderClient(mapActivity);
        // Both fine and coarse location permission must already be granted. Otherwise no request
        // is made and nowPosition keeps the intent value.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The lookup is asynchronous, so map setup may already have used the earlier position
            // before onSuccess runs.
            Task<Location> task = locationProvider.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can deliver null when no fix is cached; the position is then
                    // left as it was.
                    if(location != null) {
                        nowPosition = new LatLng(location.getLatitude(), location.getLongitude());
                        log.debug(">>>>>>>>>>>> safe onClickMyLocation location :" + location);
                    }
                }
            });
        }
    }

    @Override
    protected void updateUi() {

        // In friend mode the title is the passed name followed by a suffix string; own mode
        // replaces it with a fixed title.
        String titleMsg = this.userName +  getString(R.string.safe_area_actionbar_msg);
        if(this.start_type == StartType.TYPE_MY){
            titleMsg = getString(R.string.safe_area_actionbar_my_msg);
        }

        getSupportActionBar().setTitle(titleMsg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        friendData = new FriendInfo();
        // For a friend, the local database call returns the FriendInfo that replaces the one built
        // above, looked up by the device id just set.
        if (this.start_type == StartType.TYPE_FRIEND) {
            friendData.setDeviceId(deviceId);
            //로컬디비에서 닉네임가져오기//
            friendData = EmergencyDatabaseDao.getDBUserDeviceIdByIphone(mapActivity, friendData);
        } else {
            // The own device gets a fresh object with isFriend false, so createCustomMarker shows
            // the own-position label.
            friendData = new FriendInfo();
            friendData.setFriend(false);
        }

        log.debug(">>>>>>>>>>>> deviceID : " + deviceId + ", friend: " + friendData.toString());


        // A friend not yet linked for safe areas is sent to SafeAreaConnectActivity. finish() does
        // not end this method, so the views and map fragment below are still set up before the
        // activity closes.
        if(this.start_type == StartType.TYPE_FRIEND && !friendData.isSafeAreaConnect()) {
            PrefUtils.get(mapActivity);
            Intent intent = new Intent(mapActivity, SafeAreaConnectActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        btnLayout = (LinearLayout)findViewById(R.id.btns_layout);
        listLayout = (LinearLayout)findViewById(R.id.list_Layout);
        autoBtn = (Button)findViewById(R.id.mapbtn_auto_input);
        Button saveBtn = (Button)findViewById(R.id.safe_area_save);
        Button cencelBtn = (Button)findViewById(R.id.safe_area_cancel);
        Button detailBtn = (Button)findViewById(R.id.safe_area_detail);
        // Every button registered here is handled in onClick, which branches on the view id.
        autoBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        cencelBtn.setOnClickListener(this);
        detailBtn.setOnClickListener(this);
        ImageButton optionBtn = (ImageButton)findViewById(R.id.safe_area_option);
        optionBtn.setOnClickListener(this);


        autoAddLayout = (LinearLayout)findViewById(R.id.auto_add_layout);
        autoAddAll = (Button)findViewById(R.id.auto_add_all);
        autoAddAll.setOnClickListener(this);
        autoAddOne = (Button)findViewById(R.id.auto_add_one);
        autoAddOne.setOnClickListener(this);
        autoAddCancel = (Button)findViewById(R.id.auto_add_cancel);
        autoAddCancel.setOnClickListener(this);

        // The adapter wraps locationList itself, so getAdapterList returns the same object that
        // the drawing code appends to.
        adapter = new SafeAreaListAdapter(mapActivity, locationList);
        recyclerView = findViewById(R.id.polygon_bottom_list);
        recyclerView.setAdapter(adapter);

        // Auto-input is offered only in friend mode.
        if(start_type ==  StartType.TYPE_MY) {
            autoBtn.setVisibility(View.GONE);
        }

        log.debug(">>>>>>>>>>> 안전구역  defaultMapType  " + defaultMapType);

        // The fragment receives the activity through its constructor. If it is recreated through
        // the no-argument constructor, onAttach supplies the activity instead.
        if(defaultMapType== MapType.GoogleMap){
            safeAreaGoogleFragment = new SafeAreaGoogleFragment(mapActivity);
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, safeAreaGoogleFragment, "tag_map_google").commit();
        } else {
            safeAreaNaverFragment = new SafeAreaNaverFragment(mapActivity);
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, safeAreaNaverFragment, "tag_map_naver").commit();
        }

        radiusLayout = (LinearLayout)findViewById(R.id.radius_layout);
        radiusLabel = (TextView)findViewById(R.id.radius_label);
        radiusSize = (TextView)findViewById(R.id.radius_size);
        radiusSeekBar = (AppCompatSeekBar)findViewById(R.id.safe_area_circle_radius);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the seek bar works in steps of 10 meters
                userInputRaduis =  progress * 10;
                // Pushes the new radius to the circle currently on screen. For example, progress
                // 25 gives 250 on both the circle and the label.
                if(defaultMapType==MapType.GoogleMap){
                    safeAreaGoogleFragment.setCircleRadius(userInputRaduis);
                } else {
                    safeAreaNaverFragment.setCircleRadius(userInputRaduis);
                }

                radiusSize.setText(userInputRaduis + "M");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Progress 10 sets the radius to 100 M. If the bar was at 0, the change runs the listener
        // above, which also writes the label text.
        radiusSeekBar.setProgress(userInputRaduis / 10);

        // The overlay stays up until the first list request's listener hides it.
        if(progressView!=null) progressView.show();

    }



    /**
     * Renders the person marker as a bitmap and places it on whichever map is active. On Naver
     * this goes through addUserMarker.
     */
    private void googlemapDrawFriendIcon(LatLng position, FriendInfo data) {
        final Bitmap bitmap = createCustomMarker(this.mapActivity ,  data);
        if (defaultMapType== MapType.GoogleMap) {
            MarkerOptions options = new MarkerOptions();
            options.position(position).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            safeAreaGoogleFragment.googleMap.addMarker(options);
        } else  {
            safeAreaNaverFragment.addUserMarker(position, bitmap);
        }
    }

    /**
     * Inflates the marker layout, fills it with the person's picture, label and color, and draws
     * it into a new bitmap.
     */
    public Bitmap createCustomMarker(Context context, FriendInfo data) {
        String profileThumbnailImagePath = null;
        if (data.getProfileThumbnailImagePath() != null) {
            profileThumbnailImagePath = data.getProfileThumbnailImagePath();
        }

        View marker = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.googlemap_custom_marker, null);

        Drawable thumbnail = null;
        // A null or empty thumbnail path skips the lookup; a lookup that returns null also falls
        // back to the default profile drawable.
        if (profileThumbnailImagePath != null && profileThumbnailImagePath.length() > 0) {
            thumbnail = FriendAlarmMainActivity.getThumbnailResource(this, profileThumbnailImagePath, data.getDeviceId());
        }
        Drawable drawable = thumbnail == null ? ContextCompat.getDrawable(this, R.drawable.img_left_profile) : thumbnail;

        CircleImageView markerImage = (CircleImageView) marker.findViewById(R.id.user_dp);
        markerImage.setBorderColor(data.getMarkerColor());
        markerImage.setImageDrawable(drawable);

        TextView nameText = (TextView) marker.findViewById(R.id.name);
        ImageView markerView = (ImageView) marker.findViewById(R.id.custom_marker_view);
        // Friends show their nickname, or their name when the nickname is null, plus a relative
        // time. The time comes from getTime, or from getRegDate when getTime is 0.
        if (data.isFriend()) {
            nameText.setText((data.getNickname() == null ? data.getName() : data.getNickname()) + "\n("
                    + AppHelper.getBeforeTime(this, data.getTime() == 0L ? data.getRegDate() : data.getTime()) + ")");
            markerView.setColorFilter(data.getMarkerColor());
        } else {
            // The own device shows a fixed own-position label with a fixed pink tint.
            nameText.setText(getString(R.string.main_my_position));
            markerView.setColorFilter(Color.parseColor("#FB8686"));
        }
        // Raises the name above its sibling views so the round image cannot cover it.
        nameText.bringToFront();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        marker.setLayoutParams(new ViewGroup.LayoutParams(52, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Raw pixel counts carry no MeasureSpec mode bits, so they read as UNSPECIFIED and the
        // view measures to its content. The bitmap below takes that measured size.
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Layout must run before draw so each child has a position inside the view.
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        marker.invalidate();

        // only the latest marker bitmap is referenced here; earlier ones stay with their markers
        if (mTemoBitmap != null) {
            mTemoBitmap = null;
        }
        // ARGB_8888 keeps the transparency around the round image. The laid-out view is then drawn
        // into the bitmap that the map receives.
        mTemoBitmap = Bitmap.createBitmap(marker.getMeasuredWidth(), marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        mTempCanvas = null;
        mTempCanvas = new Canvas(mTemoBitmap);
        marker.draw(mTempCanvas);
        return mTemoBitmap;
    }


    /**
     * Enters circle placement mode: the radius bar and save/cancel buttons become visible and the
     * list is hidden.
     */
    public void showSeekBarAndBtns() {
        radiusLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        btnLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to list mode; this is the exact reverse of showSeekBarAndBtns.
     */
    public void hideSeekBarAndBtns() {
        radiusLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.VISIBLE);
        btnLayout.setVisibility(View.GONE);
    }


    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Results of started activities are only logged; no request code triggers any action here.
        log.debug(">>>>>>>>>>>>>>>>> activityResult " + requestCode + ", resultCode : " + resultCode);
    }



    @Override
    public void onClick(View v) {
        if (v.getId() ==  R.id.mapbtn_auto_input){
            // Copies the current list before locationList is cleared below. The copy holds the
            // same item objects, not duplicates.
            savedList.clear();
            savedList.addAll(adapter.getAdapterList());

            log.debug(">>>>>>>>>>>>>>>>> 위험구역 클릭 savedList 생성 " + savedList.size());

            double lat;
            double lon;
            // Starts from the last tapped point on the active map.
            if(defaultMapType==MapType.GoogleMap){
                lat = safeAreaGoogleFragment.clickPostion.latitude;
                lon = safeAreaGoogleFragment.clickPostion.longitude;
            } else {
                lat = safeAreaNaverFragment.clickLatLng2.latitude;
                lon = safeAreaNaverFragment.clickLatLng2.longitude;
            }

            // A coordinate of exactly 0 is read as "no tap yet", because both fragments start from
            // (0, 0). In that case the tracked position is used instead.
            if (lat == 0 || lon == 0) {
                lat = nowPosition.latitude;
                lon = nowPosition.longitude;
            }

            final double findLat = lat;
            final double findLon = lon;
            // The UI switches and the list clears right away, while the boundary and candidate
            // requests start only after the address arrives.
            GeoUtils.getGeoLocationAddressAsync(mapActivity, findLat, findLon, new GeoUtils.GeoAddressCallback() {
                @Override
                public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                    nowAddres = geoAddress.address;

                    // Turns the address into the two-digit region code that the candidate requests
                    // append to their reqType.
                    String searchSidoReqKey = getReqType(nowAddres);
                    if(safeAreaGoogleFragment != null) {
                        safeAreaGoogleFragment.googleMap.clear();
                    }
                    // WKT POINT lists longitude before latitude, for example "POINT(127.0 37.5)".
                    // The region boundary is fetched without moving the camera.
                    requestBorderAreaSido(SearchType.TYPE_SIDO, null, true, "POINT(" + longitude + " " + latitude +")", false);
                    // Starts the two-step candidate lookup for that region with sigun code 0. Its
                    // results reach the map through safeLocationList.
                    requestSafeAreaFromFZChild(searchSidoReqKey, 0);
                    // Redraws the person icon because the Google map was just cleared.
                    googlemapDrawFriendIcon(nowPosition, friendData);
                }
            });

            // Shows only the auto-add buttons over the map; the list, the radius bar and the
            // save/cancel buttons are hidden.
            listLayout.setVisibility(View.GONE);
            autoAddLayout.setVisibility(View.VISIBLE);
            radiusLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);

            // Emptied so the candidates about to be drawn take tags from index 0.
            locationList.clear();

            // Drops any "(n)" count left from a previous selection.
            autoAddOne.setText(R.string.save);

        } else if(v.getId() ==  R.id.safe_area_save){

            final EditText editText = new EditText(mapActivity);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return false;
                }
            });

            new AlertDialog.Builder(mapActivity)
                .setMessage(getString(R.string.safe_area_map_name_safe_popup_msg))
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name shows a toast and returns. The dialog has already closed
                        // through its positive button, so the user has to tap save again.
                        if (TextUtils.isEmpty(editText.getText().toString()) ) {
                            DialogUtils.showToast(mapActivity, getString(R.string.safe_area_add_not_name_msg));
                            return;
                        }

                        if (progressView != null) progressView.show();

                        double findLat = 0;
                        double findLon = 0;
                        // Takes the center of the circle currently on the map, which is where the
                        // user tapped.
                        if(defaultMapType==MapType.GoogleMap){
                            findLat = safeAreaGoogleFragment.userInputCircle.getCenter().latitude;
                            findLon = safeAreaGoogleFragment.userInputCircle.getCenter().longitude;
                        } else {
                            findLat = safeAreaNaverFragment.circleOverlay.getCenter().latitude;
                            findLon = safeAreaNaverFragment.circleOverlay.getCenter().longitude;
                        }
                        final double lat = findLat;
                        final double lon = findLon;
                        GeoUtils.getGeoLocationAddressAsync(mapActivity, lat, lon, new GeoUtils.GeoAddressCallback() {
                            @Override
                            public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                                log.debug(">>>>>>>>>>>>> info locationList.size: " + locationList.size() + ", radius: " + userInputRaduis + ", " + latitude +  ",  " + longitude + ", " + geoAddress.address + ", " + geoAddress.locality +  ", " + geoAddress);

                                // Millisecond timestamp string, reused inside the id below.
                                String regDate = String.valueOf(System.currentTimeMillis());
                                SafeAreaListItemVo itemVo = new SafeAreaListItemVo();
                                itemVo.setAreaUse(true);
                                itemVo.setCenterLat(latitude);
                                itemVo.setCenterLon(longitude);
                                itemVo.setAreaType(AreaType.ADD_MANUAL);
                                itemVo.setAreaName(editText.getText().toString());
                                itemVo.setAreaAddr(geoAddress.address);
                                itemVo.setAreaRadius(userInputRaduis);
                                // The id joins the list size, the radius and the timestamp. For
                                // example, with 2 items listed and a radius of 150 it begins
                                // "2150_" followed by the timestamp.
                                itemVo.setAreaID( (String.valueOf(locationList.size()))   + userInputRaduis +  "_" + regDate);
                                itemVo.setRegDate(regDate);
                                // Manual areas carry no outline points; they are drawn from their
                                // center and radius.
                                itemVo.setCoordinates(new ArrayList<>());
                                // The item is appended before confirmation; the dialog opened next
                                // decides whether it is uploaded.
                                locationList.add(itemVo);

                                // The overlay is hidden before the confirmation dialog appears.
                                if (progressView.isShow()) progressView.hide();
                                saveAutoSafeArea(POPUP_MODE_MANUAL);
                            }
                        });

                    }
                }).create().show();
        }  else if(v.getId() ==  R.id.safe_area_cancel)    {
            removeUserInputCircle();
        } else if(v.getId() ==  R.id.safe_area_option)    {
            // Opens the guide screen with a flag extra selecting the connection guide.
            Intent intent = new Intent(mapActivity, IntroGuideActivity.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("safeAreaConnectGuide", true);
            startActivity(intent);
        } else if(v.getId() ==  R.id.safe_area_detail)    {

            log.debug(">>>>>>safe_area_detail ");

            // The detail screen opens only when at least one area is listed.
            if(locationList.size() == 0){
                DialogUtils.showToast(mapActivity, getString(R.string.safe_area_not_list_msg));
                return;
            }
            // The list screen receives the start type and device id and loads its own data from
            // them.
            Intent intent = new Intent(context, SafeAreaListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("start_type", start_type);
            intent.putExtra("deviceId", deviceId);
            startActivity(intent);
        } else if(v.getId() ==  R.id.auto_add_all)    {
            // From here on locationList and the adapter share one list object.
            this.locationList = adapter.getAdapterList();
            log.debug(">>>>>>>>>>>>>>>>>>> 전부추가 " + locationList.size());
            if(this.locationList.size() == 0) {
                DialogUtils.showDialog(mapActivity, getString(R.string.safe_area_not_select_msg));
                return;
            }
            // Marks every candidate as in use so uploadSafeAreaFromData includes all of them.
            for(int i = 0; i < locationList.size(); i++) {
                SafeAreaListItemVo item = locationList.get(i);
                item.setAreaUse(true);
                locationList.set(i, item);
            }
            saveAutoSafeArea(POPUP_MODE_AUTO);
        } else if(v.getId() ==  R.id.auto_add_one)    {
            // Only areas toggled by tapping count here. Their areaUse flags, set by
            // togglePolygonSelection, are what the upload actually reads.
            ArrayList<SafeAreaListItemVo> selectArray = null;
            if(defaultMapType==MapType.GoogleMap){
                selectArray =  safeAreaGoogleFragment.selectedItemd;
            } else {
                selectArray =  safeAreaNaverFragment.selectedItemd;
            }

            log.debug(">>>>>>>>>>>>>>>: one 클릭  " +selectArray.size());

            // With no selection, a dialog is shown and nothing is uploaded.
            if(selectArray.size() == 0){
                DialogUtils.showDialog(mapActivity, getString(R.string.safe_area_not_select_msg));
                return;
            }

            saveAutoSafeArea(POPUP_MODE_AUTO);
        } else if(v.getId() ==  R.id.auto_add_cancel)    {
            autoAddCencel();
        }
    }

    public void setAutoAddOneText(int count){
        // For example, a count of 3 shows the save label followed by "(3)".
        autoAddOne.setText(getString(R.string.save) + "(" + count + ")");
    }


    /**
     * Leaves auto-input mode: empties both lists and the selection, clears the map, restores tap
     * handling and list mode, and refetches the areas. It also runs after an upload response.
     */
    private void autoAddCencel() {

        log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> autoAddCencel ");

        locationList.clear();
        savedList.clear();

        if(defaultMapType==MapType.GoogleMap){
            safeAreaGoogleFragment.selectedItemd.clear();
            safeAreaGoogleFragment.googleMap.clear();
            // Passing false attaches the fragment as the map tap listener; true would detach it.
            safeAreaGoogleFragment.setMapClickMode(false);
        } else {

            safeAreaNaverFragment.selectedItemd.clear();
            safeAreaNaverFragment.clearAll();
            safeAreaNaverFragment.setMapClickMode(false);
        }

        autoAddLayout.setVisibility(View.GONE);

        listLayout.setVisibility(View.VISIBLE);
        hideSeekBarAndBtns();

        // Refetches according to the screen mode; the result reaches loadMapPolygonDrawByMy.
        if(start_type ==  StartType.TYPE_MY) {
            requestSafeAreaByMy();
        } else {
            requestSafeAreaByFriend();
        }

        // The icon is redrawn at nowPosition because clearing the map removed it.
        googlemapDrawFriendIcon(nowPosition, friendData);
    }


    /**
     * Builds the upload list from locationList items marked in use, followed by the savedList
     * snapshot.
     */
    private void uploadSafeAreaFromData() {
        ArrayList<SafeAreaListItemVo> uploadList = new ArrayList<>();
        for(SafeAreaListItemVo data : locationList) {
            if(data.getAreaUse()){
                // Items from server lists get a fresh regDate at upload time; manual items keep
                // the timestamp from when they were created.
                if(data.getAreaType() != AreaType.ADD_MANUAL) {
                    data.setRegDate(String.valueOf(System.currentTimeMillis()));
                }
                uploadList.add(data);
            }
        }
        uploadList.addAll(savedList); // 나머지 목록 더해서 서버로 업로드
        // Emptied so a later upload does not send the same snapshot twice.
        savedList.clear();

        // Compared through ArrayList.toString, which joins each element's toString. Identical text
        // means no request is made.
        if(!uploadList.toString().equals(OriVersion)) {
            log.debug(">>>>>>>>>>>>> onBackPressed isEdit  데이터 업로드");
            requestSafeAreaServerUpload(uploadList);

        }
    }

    public void saveAutoSafeArea(int mode) {
        String titleMag = getString(R.string.safe_area_map_save_popup_msg);
        // Manual mode swaps in the message for a newly drawn circle.
        if(mode == POPUP_MODE_MANUAL){
            titleMag = getString(R.string.safe_area_map_save_safe_popup_msg);
        }
        // The dialog cannot be dismissed by back or outside taps. Save uploads the data; cancel
        // only removes the input circle.
        new AlertDialog.Builder(mapActivity)
            .setMessage(titleMag)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadSafeAreaFromData();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeUserInputCircle();
                }
            }).setCancelable(false).create().show();
    }

    public void removeUserInputCircle() {
        // Placement controls are hidden only when they are currently showing.
        if (radiusLayout != null && radiusLayout.getVisibility() == View.VISIBLE) {
            hideSeekBarAndBtns();
        }

        // An empty list also hides the list panel, so no empty list appears.
        if (locationList.isEmpty()) {
            listLayout.setVisibility(View.GONE);
        }

        // On Google the circle and user marker objects are removed; on Naver the single circle
        // overlay is detached and kept for reuse.
        if(defaultMapType== MapType.GoogleMap) {
            Circle userInputCircle = safeAreaGoogleFragment.userInputCircle;
            if (userInputCircle != null) {
                userInputCircle.remove();
            }
            if (safeAreaGoogleFragment.userMarker != null) {
                safeAreaGoogleFragment.userMarker.remove();
            }
        } else {
            safeAreaNaverFragment.hideCircle();
        }
    }

    /**
     * Draws the auto-input candidates and appends them to locationList for tapping and selection.
     */
    private void safeLocationList(List<SafeAreaListItemVo> deviceItemList) {
        ArrayList<SafeAreaListItemVo> itemList = new ArrayList<>();
        itemList.addAll(deviceItemList);

        // drop the areas that are already in the saved list
        ArrayList<SafeAreaListItemVo> itemDeleteList = new ArrayList<>();
        // Each savedList id is compared with every candidate id, so candidates already saved for
        // this device are left out.
        for (SafeAreaListItemVo deleteItem : savedList){
            for(SafeAreaListItemVo refenceItem : itemList) {
                if(deleteItem.getAreaID().equals(refenceItem.getAreaID())) {
                    itemDeleteList.add(refenceItem);
                }
            }
        }
        // removeAll compares with equals, so every candidate equal to a matched item is dropped.
        boolean isdelete = itemList.removeAll(itemDeleteList);

        log.debug(">>>>>>>>>>> safeLocationList :  isdelete : " + isdelete + ", itemList:  " + itemList.size() + ", itemDeleteList :"  + itemDeleteList.size());

        // When called on the UI thread, runOnUiThread runs the block at once, before the adapter
        // lines that follow; from another thread it is queued.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView!=null) progressView.show();
                SafeAreaListItemVo itemVo;
                // Tag i matches the item's index in locationList only because locationList was
                // emptied when auto-input started.
                for (int i = 0; i < itemList.size(); i++) {
                    itemVo = itemList.get(i);
                    // Manual areas become green circles built from center and radius rather than
                    // from point lists.
                    if (itemVo.getAreaType() == AreaType.ADD_MANUAL) {
                        int fillColor = GREEN_50;
                        if(defaultMapType== MapType.GoogleMap) {
                            safeAreaGoogleFragment.makePolygon(fillColor, 0xFF00FF00, itemVo, i, true);
                            safeAreaGoogleFragment.makeMarker(itemVo,  i);
                        } else {
                            safeAreaNaverFragment.makePolygon(fillColor, 0xFF00FF00, itemVo, i, true);
                            safeAreaNaverFragment.makeMarker(itemVo,  i);
                        }
                    } else {
                        int fillColor;
                        int strokeColor;
                        // A list area without points shows a toast and gets fully transparent
                        // colors. It still takes its index, so later tags stay aligned.
                        if (itemVo.getCoordinates().size() == 0) {
                            DialogUtils.showToast(mapActivity, getString(R.string.safe_area_not_list_coords_error));
                            fillColor = 0x00000000;
                            strokeColor = 0x00000000;
                        } else {
                            // ADD_S areas are yellow and all remaining list areas are red.
                            if (itemVo.getAreaType() == AreaType.ADD_S) {
                                fillColor = YELLO_50;
                                strokeColor = 0xFFFFFF00;
                            } else {
                                fillColor = RED_50;
                                strokeColor = CLICK_STROEKE_COLOR;
                            }
                        }
                        if(defaultMapType== MapType.GoogleMap) {
                            safeAreaGoogleFragment.makePolygon(fillColor, strokeColor, itemVo.getCoordinates(), i, true);
                            safeAreaGoogleFragment.makeMarker(itemVo,  i);
                        } else {
                            safeAreaNaverFragment.makePolygon(fillColor, strokeColor, itemVo.getCoordinates(), i, true);
                            safeAreaNaverFragment.makeMarker(itemVo, i);
                        }
                    }
                    // Appended in drawing order, so index i stays the lookup key for taps.
                    locationList.add(itemVo);
                }
                if (progressView.isShow()) progressView.hide();
            }
        });

        // The icon goes at friendData's stored location.
        googlemapDrawFriendIcon(friendData.getLocation(), friendData);
        // A new adapter over locationList replaces the old one and makes the list visible.
        adapter = new SafeAreaListAdapter(mapActivity, locationList);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void setDetailCount(int count){
        Button detailBtn = (Button) findViewById(R.id.safe_area_detail);
        // A count of 0 leaves the previous button label unchanged.
        if(count != 0) {
            detailBtn.setText(getString(R.string.safe_area_map_list_detail) + "(" + count + ")");
        }
    }

    /**
     * Draws a list fetched for the device. Callers clear locationList first, so the loop index i
     * matches each item's new index.
     */
    public void loadMapPolygonDrawByMy(ArrayList<SafeAreaListItemVo> safeList) {
        if (progressView != null) progressView.hide();
        // The printed form is saved before drawing, for the unchanged-list check in
        // uploadSafeAreaFromData.
        OriVersion = safeList.toString();
        // On Google only the lookup maps are emptied here. On Naver the overlays are also detached
        // from the map before their maps are emptied.
        if (defaultMapType == MapType.GoogleMap) {
            safeAreaGoogleFragment.polygonList.clear();
            safeAreaGoogleFragment.markerList.clear();
        }
        else{
            safeAreaNaverFragment.clearPolygons();
            safeAreaNaverFragment.clearMarkers();
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.show();
                SafeAreaListItemVo itemVo;
                for (int i = 0; i < safeList.size(); i++) {
                    itemVo = safeList.get(i);
                    // Same coloring rules as safeLocationList: green circles for manual areas,
                    // yellow for ADD_S, red otherwise, and transparent when there are no points.
                    if (itemVo.getAreaType() == AreaType.ADD_MANUAL) {
                        int fillColor = GREEN_50;
                        if (defaultMapType == MapType.GoogleMap) {
                            safeAreaGoogleFragment.makePolygon(fillColor, 0xFF00FF00, itemVo, i, true);
                            safeAreaGoogleFragment.makeMarker(itemVo, i);
                        } else {
                            safeAreaNaverFragment.makePolygon(fillColor, 0xFF00FF00, itemVo, i, true);
                            safeAreaNaverFragment.makeMarker(itemVo, i);
                        }
                    } else {
                        int fillColor;
                        int strokeColor;
                        if (itemVo.getCoordinates().size() == 0) {
                            DialogUtils.showToast(mapActivity, getString(R.string.safe_area_not_list_coords_error));
                            fillColor = 0x00000000;
                            strokeColor = 0x00000000;
                        } else {
                            if (itemVo.getAreaType() == AreaType.ADD_S) {
                                fillColor = YELLO_50;
                                strokeColor = 0xFFFFFF00;
                            } else {
                                fillColor = RED_50;
                                strokeColor = CLICK_STROEKE_COLOR;
                            }
                        }
                        log.debug(">>>>>>>>>> 안전구역 ");
                        if (defaultMapType == MapType.GoogleMap) {
                            safeAreaGoogleFragment.makePolygon(fillColor, strokeColor, itemVo.getCoordinates(), i, true);
                            safeAreaGoogleFragment.makeMarker(itemVo, i);
                        } else {
                            safeAreaNaverFragment.makePolygon(fillColor, strokeColor, itemVo.getCoordinates(), i, true);
                            safeAreaNaverFragment.makeMarker(itemVo, i);
                        }
                    }
                    locationList.add(itemVo);
                }
                if (progressView.isShow()) progressView.hide();
            }
        });


        log.debug(">>>>>>>>>>>>>>>> loadMapPolygonDrawByMy size: " + locationList.size());

        // An empty result shows a toast and hides the list panel.
        if (locationList.size() == 0) {
            DialogUtils.showToast(mapActivity, getString(R.string.safe_area_not_list_msg));
            listLayout.setVisibility(View.GONE);
        }  else {
            listLayout.setVisibility(View.VISIBLE);
        }
        // Rebuilds the adapter and sets the count shown on the detail button.
        adapter = new SafeAreaListAdapter(mapActivity, locationList);
        recyclerView.setAdapter(adapter);
        setDetailCount(locationList.size());
        if (progressView.isShow()) progressView.hide();
        // Only friend mode offers the guided tour.
        if(this.start_type == StartType.TYPE_FRIEND){
            showToolTip();
        }
    }

    private void showToolTip(){
        android.content.SharedPreferences prefUtils = PrefUtils.get(context);
        // The preference defaults to true, so the tour runs on the first visit. The false written
        // at the end prevents any repeat.
        if(prefUtils.getBoolean("tourGuideDontShowSafeArea", true)) {
            // Shows the radius bar and buttons so the tour's anchor views are on screen while it
            // plays.
            radiusLayout.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            ToolTip guideTipView01 = new ToolTip()
                    .setDescription(getString(R.string.safe_area_tooltip_auto))
                    .setGravity(Gravity.BOTTOM);
            ChainTourGuide tourGuide1 = ChainTourGuide.init(this)
                    .setToolTip(guideTipView01)
                    .playLater(autoBtn);


            ToolTip guideTipView03 = new ToolTip()
                    .setDescription(getString(R.string.safe_area_tooltip_bottom_list))
                    .setGravity(Gravity.TOP);
            ChainTourGuide tourGuide3 = ChainTourGuide.init(this)
                    .setToolTip(guideTipView03)
                    .playLater(radiusLayout);


            ToolTip guideTipView04 = new ToolTip()
                    .setDescription(getString(R.string.safe_area_tooltip_guide))
                    .setGravity(Gravity.BOTTOM | Gravity.LEFT);
            ChainTourGuide tourGuide4 = ChainTourGuide.init(this)
                    .setToolTip(guideTipView04)
                    .playLater(findViewById(R.id.safe_area_option));


            // Chains three steps, on the auto button, the radius bar and the option button. A tap
            // on the overlay advances to the next step, and no pointer is drawn.
            Sequence mSequence = new Sequence.SequenceBuilder()
                    .add(tourGuide1, tourGuide3, tourGuide4)
                    .setDefaultOverlay(new tourguide.tourguide.Overlay())
                    .setDefaultPointer(null)
                    .setContinueMethod(Sequence.ContinueMethod.OVERLAY)
                    .build();

            ChainTourGuide.init(this).playInSequence(mSequence);

            PrefUtils.put(context, "tourGuideDontShowSafeArea", Boolean.FALSE);
        }

    }

    /**
     * Writes each item in order. An exception stops the loop, leaving earlier items written, and
     * is only logged. An empty list returns at once.
     */
    private void savePolygonByList(ArrayList<SafeAreaListItemVo> list) {
        if(list.isEmpty()) return;
        try {
            for(int i = 0; i < list.size(); i++) {
                savePolygonByOne(list.get(i));
            }
        }catch (Exception e){
            e.printStackTrace();
            log.error(">>>>>>>>>>>>>>>>>>>>>>>> error " + e.getMessage());
        }
    }

    private void savePolygonByOne(SafeAreaListItemVo data){
        // Items in use are inserted; all others are deleted by their area id for this device.
        if(data.getAreaUse() ){
            long result = EmergencyDatabaseDao.insertUserSafeArea(mapActivity, deviceId, data);
            log.debug(">>>>>>>>>>> db 저장 " + result + " , " + data);
        }  else {
            int result = EmergencyDatabaseDao.deleteSafeAreaForUser(mapActivity, deviceId, data.getAreaID());
            log.debug(">>>>>>>>>>> db 삭제 " + result + " , " + deviceId + ", " + data.getAreaID());
        }
    }

    /**
     * Mirrors a fetched list into the local database. One delete call with a null area id comes
     * first, then one insert per item in list order. It runs even for an empty list.
     */
    private void itemListDeleteAndInsert(ArrayList<SafeAreaListItemVo> lists) {
        EmergencyDatabaseDao.deleteSafeAreaForUser(context, deviceId, null);
        for (SafeAreaListItemVo data : lists){
            long result = EmergencyDatabaseDao.insertUserSafeArea(context, deviceId, data);
            log.debug(">>>>>>>>>>>>>>>>>> itemListDeleteAndInsert insert result : " + result + ",  deviceId : " + deviceId+ ", " + data.toString());
        }
    }

    /**
     * Flattens the records of every Dvo block in the response, converts each one and labels it
     * ADD_A.
     */
    private ArrayList<SafeAreaListItemVo> makeSafeLocationFcChild(List<Dvo> resultList) {
        ArrayList<Item> itemList = new ArrayList<>();
        for (Dvo data : resultList){
            itemList.addAll(data.getRawContent().getItems().getItem());
        }

        ArrayList<SafeAreaListItemVo> lists = new ArrayList<>();
        SafeAreaListItemVo itemVo;
        for(int i =0; i < itemList.size(); i++){
            itemVo = getSafeAreaListItemVo(itemList.get(i));
            itemVo.setAreaType(AreaType.ADD_A);
            lists.add(itemVo);
        }
        return lists;
    }

    /**
     * Same flattening as makeSafeLocationFcChild, but every result is labeled ADD_S.
     */
    private ArrayList<SafeAreaListItemVo> makeSafeLocationScChild(List<Dvo> resultList) {
        ArrayList<Item> itemList = new ArrayList<>();
        for (Dvo data : resultList){
            itemList.addAll(data.getRawContent().getItems().getItem());
        }

        ArrayList<SafeAreaListItemVo> lists = new ArrayList<>();
        SafeAreaListItemVo itemVo;
        for(int i =0; i < itemList.size(); i++){
            itemVo = getSafeAreaListItemVo(itemList.get(i));
            itemVo.setAreaType(AreaType.ADD_S);
            lists.add(itemVo);
        }
        return lists;
    }

    @NonNull
    private SafeAreaListItemVo getSafeAreaListItemVo(Item item) {
        // The numeric record id becomes the area id; this is what safeLocationList compares
        // against savedList ids.
        SafeAreaListItemVo itemVo = new SafeAreaListItemVo();
        itemVo.setAreaID(String.valueOf(item.getAfos_fid()));
        itemVo.setAreaName(item.getSido_sgg_nm());
        itemVo.setAreaAddr(item.getSpot_nm());

        String coordinate_text = item.getGeom_json();
        // geom_json is JSON text nested inside the response, so it is parsed a second time into a
        // polygon shape.
        SchoolAreaCoordinates coordinateObject = gson.fromJson(coordinate_text, SchoolAreaCoordinates.class);

        // geometry points are [lon, lat] pairs
        List<SafeAreaListItemVo.Coordinate> coordinateList = new ArrayList<>();
        List<List<Double>> list;
        // Every ring is concatenated into one point list. Index 1 is passed before index 0, so the
        // pair [127.0, 37.5] becomes latitude 37.5, longitude 127.0.
        for(int i = 0; i < coordinateObject.getCoordinates().size(); i++) {
            list = coordinateObject.getCoordinates().get(i);
            for(int j = 0; j < list.size(); j++){
                List<Double> geolas = list.get(j);
                coordinateList.add(new SafeAreaListItemVo.Coordinate(geolas.get(1), geolas.get(0)));
            }
        }

        itemVo.setCoordinates(coordinateList);

        // The center is kept as text in the record and parsed here. Non-numeric text throws
        // NumberFormatException.
        itemVo.setCenterLat(Double.parseDouble(item.getLa_crd()));
        itemVo.setCenterLon(Double.parseDouble(item.getLo_crd()));
        return itemVo;
    }


    /**
     * Second step of the candidate lookup. It receives the first step's items and draws them
     * together with the school-zone items.
     */
    private void requestSafeAreaFromSCChild(String searchSidoReqKey, int sigunCode, ArrayList<SafeAreaListItemVo> freArrayList) {
        if (progressView != null) progressView.show();
        // reqType is "SchoolzoneChild" plus the region code, for example "SchoolzoneChild41", and
        // num carries the sigun code.
        new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(this, "/device/public/api/result.do"))
            .setMethod(HttpMethod.GET)
            .setResponseBody(ResponseType.JSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(mapActivity))
            .addParameter("reqType", "SchoolzoneChild" + searchSidoReqKey)
            .addParameter("num", String.valueOf(sigunCode))
            .setListener(new HttpResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, Object response) {
                    try {
                        if (progressView.isShow()) progressView.hide();
                        JSONObject item = (JSONObject) response;
                        SafeAreaResult result = gson.fromJson(item.toString(), SafeAreaResult.class);

                        // The result string decides the outcome: "success" draws, "error" shows a
                        // toast and runs onFailure, "empty" shows a toast and draws nothing from
                        // either step.
                        if(result.getResult().equals("success")) {
                            ArrayList<SafeAreaListItemVo> scChildList = makeSafeLocationScChild(result.getExtras().getDvo());
                            ArrayList<SafeAreaListItemVo> lists = new ArrayList<>();
                            // First-step items go first, so they get the lower indexes and tags.
                            lists.addAll(freArrayList);
                            lists.addAll(scChildList);
                            safeLocationList(lists);

                        } else if (result.getResult().equals("error")) {
                            DialogUtils.showToast(mapActivity, "보호구역 목록을 가져올수 없습니다.");
                            onFailure(request);
                        }
                        else if (result.getResult().equals("empty")) {
                            DialogUtils.showToast(mapActivity, "보호구역 목록이 없습니다.");
                        }
                        progressView.hide();
                    } catch (ClassCastException e) {
                        log.error(">>>> ClassCastException error " +e.getLocalizedMessage());
                        onFailure(request);
                    }
                }

                @Override
                public void onFailure(HttpRequest request) {
                    progressView.hide();
                    log.debug(">>>>>>>>>>>>>>>>>> error " + request);
                }
            })
            .execute(this);
    }
    /**
     * First step of the candidate lookup, querying reqType "FrequentZoneChild" plus the region
     * code. Only a success result continues to the school-zone step, carrying its own items along.
     */
    public void requestSafeAreaFromFZChild(String searchSidoReqKey, int sigunCode) {
        if (progressView != null) progressView.show();
        new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(this, "/device/public/api/result.do"))
            .setMethod(HttpMethod.GET)
            .setResponseBody(ResponseType.JSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(mapActivity))
            .addParameter("reqType", "FrequentZoneChild" + searchSidoReqKey)
            .addParameter("num", String.valueOf(sigunCode))
            .setListener(new HttpResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, Object response) {
                    progressView.hide();
                    try {
                        JSONObject item = (JSONObject) response;
                        if (progressView.isShow()) progressView.hide();

                        SafeAreaResult result = gson.fromJson(item.toString(), SafeAreaResult.class);
                        if(result.getResult().equals("success")) {
                            ArrayList<SafeAreaListItemVo> freqArraylist = makeSafeLocationFcChild(result.getExtras().getDvo());
                            // The second request reuses the same region key and sigun code.
                            requestSafeAreaFromSCChild( searchSidoReqKey, sigunCode, freqArraylist);
                        } else if (result.getResult().equals("error")) {
                            DialogUtils.showToast(mapActivity, getString(R.string.safe_area_get_list_upload_error));
                            onFailure(request);
                        } else if (result.getResult().equals("empty")) {
                            DialogUtils.showToast(mapActivity, getString(R.string.safe_area_get_list_empty_error));
                        }
                    } catch (ClassCastException e) {
                        log.error(">>>> ClassCastException error " +e.getLocalizedMessage());
                        onFailure(request);
                    }
                }

                @Override
                public void onFailure(HttpRequest request) {
                    progressView.hide();
                    log.debug(">>>>>>>>>>>>>>>>>> error " + request);
                }
            })
            .execute(this);
    }


    /**
     * Hosts the Google map. It draws areas as tagged polygons and markers, lets taps toggle their
     * selection, and in friend mode places the input circle where the map is tapped.
     */
    public static class SafeAreaGoogleFragment extends BaseUserFragment implements OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnPolygonClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener {

        private final org.apache.log4j.Logger log = logger;
        private View rootView;
        /**
         * Zoom level used by every camera move in modeCameraPostion.
         */
        private final int zoomLevel = 14;
        private GoogleMap googleMap;
        private SafeAreaMapActivity activity;

        private com.google.android.gms.maps.model.Marker userMarker;
        /**
         * Only one boundary polygon exists at a time; drawing a new one removes the old.
         */
        private Polygon borderPolygon;
        /**
         * The circle the user is placing. Its center is what a manual save stores.
         */
        public Circle userInputCircle;
        /**
         * (0, 0) means no tap yet. The auto-input button falls back to nowPosition when either
         * coordinate is 0.
         */
        public LatLng clickPostion = new LatLng(0.0, 0.0);
        /**
         * Items toggled on by taps. contains and remove rely on the item type's equals.
         */
        public ArrayList<SafeAreaListItemVo> selectedItemd = new ArrayList<>();

        /**
         * Polygons and markers keyed by locationList index. A tapped marker finds its polygon here
         * through the shared index.
         */
        public LinkedHashMap<Integer, Polygon> polygonList = new LinkedHashMap<>();
        public LinkedHashMap<Integer, com.google.android.gms.maps.model.Marker> markerList = new LinkedHashMap<>();


        /**
         * No-argument form for system recreation; the activity then arrives through onAttach.
         */
        public SafeAreaGoogleFragment() {
        }

        public SafeAreaGoogleFragment(SafeAreaMapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            // Fills in the activity only when the constructor did not.
            if (activity == null && context instanceof SafeAreaMapActivity) {
                activity = (SafeAreaMapActivity) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The map loads asynchronously; onMapReady runs once it is available.
            this.rootView = inflater.inflate(R.layout.fragment_googlemap_default, container, false);
            ((SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> onCreateView  SafeAreaGoogleFragment ");
            return this.rootView;
        }

        private void drawUserInputCircle(LatLng position, int radius, boolean draw_control) {

            // The previous circle and marker are removed first, so at most one input circle
            // exists.
            if (userInputCircle != null) {
                userInputCircle.remove();
            }

            if (userMarker != null) {
                userMarker.remove();
            }

            // Progress at or below 10 is raised to 10 so the bar shows at least 100 M. The circle
            // itself uses the radius argument.
            int radiusSize = activity.radiusSeekBar.getProgress();
            if (radiusSize <= 10) {
                activity.radiusSeekBar.setProgress(10, true);
            }


            // Draws nothing while the auto-add buttons are visible, although the removal above has
            // already happened.
            if (activity.autoAddLayout.getVisibility()  == View.GONE) {
                userInputCircle = googleMap.addCircle(new CircleOptions()
                        .center(position)
                        .radius(radius)
                        .strokeColor(0xFF00FF00)
                        .fillColor(GREEN_50));

                // The center is stored as the tag. The circle is not clickable, so taps on it
                // reach onMapClick.
                userInputCircle.setTag(position);
                userInputCircle.setClickable(false);

                // A false draw_control, which list row taps pass, leaves the placement controls
                // hidden.
                if(draw_control) activity.showSeekBarAndBtns();
            }
        }

        /**
         * Draws one ring as a magenta-outlined polygon that replaces the previous border. When
         * several rings arrive in a row, the last one is what remains on the map.
         */
        private void drawBorderAreaPolygon(List list, String searchCode, Properties properties) {
            PolygonOptions options = new PolygonOptions();

            options.strokeColor(0xFFFF00FF);
            List<Double> geolas ;
            for(int j =0; j < list.size(); j++){
                // Each point is [lon, lat]; LatLng takes latitude first.
                geolas = (List<Double>)list.get(j);
                options.add(new LatLng(geolas.get(1), geolas.get(0)));
            }

            if(borderPolygon !=null){
                borderPolygon.remove();
            }
            borderPolygon = googleMap.addPolygon(options);
            borderPolygon.setClickable(false);
        }

        private void togglePolygonSelection(Polygon polygon, int indext, SafeAreaListItemVo data) {
            if(polygon == null){
                return;
            }

            // A fill equal to CLICK_FILL_COLOR means selected: the fill is restored by area type
            // and the item is marked not in use.
            if( polygon.getFillColor() == CLICK_FILL_COLOR){
                if(data.getAreaType() == AreaType.ADD_MANUAL) {
                    polygon.setFillColor(GREEN_50);
                } else if(data.getAreaType() == AreaType.ADD_A) {
                    polygon.setFillColor(YELLO_50);
                } else{
                    polygon.setFillColor(RED_50);
                }

                data.setAreaUse(false);
            } else {
                // Otherwise the polygon turns opaque red and the item is marked in use.
                polygon.setFillColor(CLICK_FILL_COLOR);
                data.setAreaUse(true);
            }

            log.debug(">>>>>>>>>>>>>>>>> onPolygonClick " + polygon.getTag() + ", " + data);
            // Writes the item back at its index so locationList carries the new areaUse flag into
            // uploadSafeAreaFromData.
            activity.locationList.set(indext, data);
            // Membership toggles along with the color. For example, one tap on an unselected area
            // makes the count 1, and a second tap returns it to 0.
            if(selectedItemd.contains(data)) {
                selectedItemd.remove(data);
            } else {
                selectedItemd.add(data);
            }
            activity.setAutoAddOneText(selectedItemd.size());
        }

        @Override
        public void onMapLoaded() {
            // Fetches only after the first render, so polygons are added to a fully loaded map.
            if(activity.start_type == StartType.TYPE_MY) {
                activity.requestSafeAreaByMy();
            } else {
                activity.requestSafeAreaByFriend();
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onMapReady(@NonNull GoogleMap gmap) {
            this.googleMap = gmap;
            this.googleMap.setOnMapLoadedCallback(this);
            // Hides the map toolbar that would otherwise appear on marker taps.
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            this.googleMap.setInfoWindowAdapter(MapHelper.createDefaultInfoWindowAdapter(activity));

            // Tap handlers are attached only in friend mode; own mode sets them to null
            // explicitly.
            if (activity.start_type == StartType.TYPE_FRIEND) {
                googleMap.setOnPolygonClickListener(this);
                googleMap.setOnMapClickListener(this);
                googleMap.setOnMarkerClickListener(this);
            } else {
                googleMap.setOnPolygonClickListener(null);
                googleMap.setOnMapClickListener(null);
                googleMap.setOnMarkerClickListener(null);
            }

            log.debug(">>>>>>>>>>>>>>>> safe onMapReady");
            // The camera and icon use nowPosition, which may still be the intent value if the
            // last-location lookup has not answered yet.
            modeCameraPostion(activity.nowPosition);
            activity.googlemapDrawFriendIcon(activity.nowPosition, activity.friendData);
        }

        public void modeCameraPostion(LatLng target) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, (float) zoomLevel));
        }

        @Override
        public boolean onMarkerClick(@NonNull com.google.android.gms.maps.model.Marker marker) {
            log.debug(">>>>>>>>>>>>>>>>>> marker click tag " + marker.getTag() + ", " + marker.getTitle());
            // The person marker has no tag. Returning false keeps the map's default marker
            // behavior for it.
            if (marker.getTag() == null) {
                return false;
            }

            // The tag is the index string written by makeMarker.
            int markerSeq= Integer.parseInt((String) marker.getTag());

            marker.showInfoWindow();

            // The index must lie within locationList; ArrayList.get throws outside it.
            SafeAreaListItemVo safePolygonData = activity.locationList.get(markerSeq);
            if(safePolygonData == null){
                return false;
            }

            // The polygon with the same index is toggled; a missing polygon makes the toggle
            // return at once.
            Polygon polygon = this.polygonList.get(markerSeq);
            togglePolygonSelection(polygon, markerSeq, safePolygonData);

            // Returning false lets the map also center on the marker and open its info window.
            return false;
        }

        @Override
        public void onPolygonClick(@NonNull Polygon polygon) {
            // The Integer tag set in makePolygon is unboxed to the list index.
            int num = (int) polygon.getTag();
            SafeAreaListItemVo safePolygonData = activity.locationList.get(num);
            if(safePolygonData == null){
                return;
            }
            togglePolygonSelection(polygon, num, safePolygonData);
        }

        @Override
        public void onMapClick(@NonNull LatLng position) {
            log.debug(">>>>>>>>>>>>>>>>>> google  map click " + position);
            clickPostion = position;
            // Pans to the tap at the current zoom.
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(clickPostion));


            // Places the input circle with its controls, then asks for the district boundary at
            // the tapped point.
            drawUserInputCircle(position, activity.userInputRaduis, true);
            activity.requestBorderAreaSido(SearchType.TYPE_SIGUN, null, true, "POINT(" + position.longitude + " " + position.latitude + ")", false);
        }

        /**
         * Builds a polygon from stored points, in their stored order.
         */
        public void makePolygon(int fillColor, int strokeColor ,List<SafeAreaListItemVo.Coordinate> coordinates, int Num, boolean isEnable) {
            PolygonOptions options = new PolygonOptions();
            options.fillColor(fillColor);
            options.strokeColor(strokeColor);

            for(SafeAreaListItemVo.Coordinate item : coordinates){
               options.add(new LatLng(item.getLat(), item.getLon()));
            }
            makePolygon(options, Num, isEnable);
        }

        public void makePolygon(int fillColor, int strokeColor , SafeAreaListItemVo item, int Num, boolean isEnable) {
            log.debug(">>>>>>>> google makePolygon:  " + item.toString());
            PolygonOptions options = new PolygonOptions();
            options.fillColor(fillColor);
            options.strokeColor(strokeColor);

            // Approximates a circle of the given radius around the center as a ring of points.
            List<LatLng> latLngList = GeoUtils.makeCircleOutside(new LatLng(item.getCenterLat(), item.getCenterLon()), item.getAreaRadius());
            options.add(latLngList.toArray(new LatLng[0]));
            makePolygon(options, Num, isEnable);
        }

        /**
         * Adds the polygon, tags it with its index and registers it; an existing entry under the
         * same index is replaced in the map.
         */
        public void makePolygon(PolygonOptions options, int Num, boolean isEnable) {
            Polygon itemPolygon = googleMap.addPolygon(options);
            itemPolygon.setTag(Num);
            itemPolygon.setClickable(isEnable);
            polygonList.put(Num, itemPolygon);
        }

        public void makeMarker(SafeAreaListItemVo item, int index){
            MarkerOptions marerOption = new MarkerOptions();
            String title = item.getAreaName() + "\n" + item.getAreaAddr();
            marerOption.title(title).position(new LatLng(item.getCenterLat(), item.getCenterLon()));
            com.google.android.gms.maps.model.Marker dagetMaker = googleMap.addMarker(marerOption);
            // Hues are degrees on the color wheel: 0 is red for ADD_A, 60 is yellow for ADD_S, and
            // 120 is green for the rest.
            if(item.getAreaType()==AreaType.ADD_A) {
                dagetMaker.setIcon(BitmapDescriptorFactory.defaultMarker(0));
            } else if(item.getAreaType()== AreaType.ADD_S){
                dagetMaker.setIcon(BitmapDescriptorFactory.defaultMarker(60));
            } else {
                dagetMaker.setIcon(BitmapDescriptorFactory.defaultMarker(120));
            }
            // A String tag, which onMarkerClick parses back to the index.
            dagetMaker.setTag(String.valueOf(index));
            markerList.put(index, dagetMaker);
        }

        public void setCircleRadius(int radius){
            // Without a circle on the map, the radius change is ignored.
            if(userInputCircle != null){
                userInputCircle.setRadius(radius);
            }
        }

        public void setMapClickMode(boolean isMap) {
            // True detaches the tap listener; false attaches this fragment.
            if(isMap){
                googleMap.setOnMapClickListener(null);
            } else {
                googleMap.setOnMapClickListener(this);
            }
        }

        @Override
        public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus status) {

        }
    }

    /**
     * Hosts the Naver map. It draws the same areas as overlays and places the input circle on
     * taps, but a tap on a polygon overlay is only logged.
     */
    public static class SafeAreaNaverFragment extends BaseUserFragment implements com.naver.maps.map.OnMapReadyCallback,
        NaverMap.OnMapClickListener,
        Overlay.OnClickListener {

        private final org.apache.log4j.Logger log = logger;
        private View rootView;
        private NaverMap naverMap;
        private FusedLocationSource locationSource;

        public ArrayList<SafeAreaListItemVo> selectedItemd = new ArrayList<>();
        private SafeAreaMapActivity activity;


        /**
         * Raw maps keyed by index; the clear methods cast their entries back to the overlay types.
         */
        private final LinkedHashMap polygonOverlays = new LinkedHashMap<Integer, PolygonOverlay>();
        private final LinkedHashMap markerOverlayMap = new LinkedHashMap<Integer, Marker>();

        /**
         * (0, 0) means no tap yet, as in the Google fragment.
         */
        private com.naver.maps.geometry.LatLng clickLatLng2 = new com.naver.maps.geometry.LatLng(0.0, 0.0);

        /**
         * One circle overlay is reused for every input circle; hideCircle, resetCircle and
         * clearMarker all just detach it.
         */
        private final CircleOverlay circleOverlay = new CircleOverlay();
        /**
         * The boundary is drawn as an open polyline that is reused across requests.
         */
        private final PolylineOverlay borderPolylineOverlay = new PolylineOverlay();

        public SafeAreaNaverFragment() {
        }

        public SafeAreaNaverFragment(SafeAreaMapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (activity == null && context instanceof SafeAreaMapActivity) {
                activity = (SafeAreaMapActivity) context;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.rootView = inflater.inflate(R.layout.activity_map_fragment_in_layout, container, false);

            FragmentManager fm = this.getChildFragmentManager();
            MapFragment mapFragment = (MapFragment) fm.findFragmentById(R.id.naver_map_fragment);
            // When the layout holds no map fragment, a new one is created and added under the same
            // container id.
            if (mapFragment == null) {
                log.error("네이버 맵 프래그먼트를 찾을 수 없습니다");
                mapFragment = MapFragment.newInstance();
                getChildFragmentManager().beginTransaction().add(R.id.naver_map_fragment, mapFragment).commit();
            }
            mapFragment.getMapAsync(this);

            // The location source needs the fragment for its permission request and uses 1011 as
            // the request code.
            this.locationSource = new FusedLocationSource(this, 1011);
            return this.rootView;
        }

        @Override
        public void onMapReady(@NonNull NaverMap naverMap) {
            log.debug(">>>>>>>>>> naver onMapReady");

            // No location tracking, so the camera moves only through this code.
            naverMap.setLocationTrackingMode(LocationTrackingMode.None);
            naverMap.setLocationSource(this.locationSource);
            UiSettings uiSettings = naverMap.getUiSettings();
            uiSettings.setLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setZoomControlEnabled(false);
            uiSettings.setScaleBarEnabled(false);
            this.naverMap = naverMap;

            // Map taps are handled only in friend mode.
            if (activity.start_type == StartType.TYPE_FRIEND) {
                naverMap.setOnMapClickListener(this);
            } else {
                naverMap.setOnMapClickListener(null);
            }
            activity.googlemapDrawFriendIcon(activity.nowPosition, activity.friendData);
            moveCamera(new com.naver.maps.geometry.LatLng(activity.nowPosition.latitude, activity.nowPosition.longitude));

            // Naver fetches as soon as the map is ready, whereas the Google fragment waits for
            // onMapLoaded.
            if(activity.start_type == StartType.TYPE_MY) {
                 activity.requestSafeAreaByMy();
            } else {
                 activity.requestSafeAreaByFriend();
            }
        }

        @Override
        public boolean onClick(@NonNull Overlay overlay) {
            if (overlay == null) return false;

            if (overlay  instanceof PolygonOverlay) {
                // A polygon overlay's Integer tag is its list index. Returning true consumes the
                // tap.
                int pos = (int) overlay.getTag();
                SafeAreaListItemVo item = (SafeAreaListItemVo) activity.locationList.get(pos);
                onPolygonOverlayClick(overlay, pos, item);
            }
            return true;
        }

        /**
         * Converts the Google coordinate type to Naver's. A null icon leaves the default marker
         * image.
         */
        public void addUserMarker(LatLng position, Bitmap icon) {
            Marker marker = new Marker();

            marker.setPosition(new com.naver.maps.geometry.LatLng(position.latitude, position.longitude));

            if (icon != null) {
                marker.setIcon(OverlayImage.fromBitmap(icon));
            }

            marker.setMap(this.naverMap);
            // A tap on this marker pans to it and toggles an info window.
            marker.setOnClickListener(overlay -> onUserMarkerClick(marker, overlay));
        }

        public void drawBorderAreaPolygon(List<List<Double>> list, String s, Properties properties) {
            List<com.naver.maps.geometry.LatLng> voListCoordinate = new ArrayList<>();
            for(List<Double> item : list) {
                // Each point is [lon, lat], so index 1 is latitude.
                double lat = item.get(1);
                double lon = item.get(0);
                voListCoordinate.add(new com.naver.maps.geometry.LatLng(lat, lon));
            }

            // Magenta outline only; the reused overlay's points are replaced by the new ring.
            borderPolylineOverlay.setColor(0xFFFF00FF);
            borderPolylineOverlay.setCoords(voListCoordinate);
            borderPolylineOverlay.setMap(naverMap);
            log.debug(">>>>>>>>>> drawBorderAreaPolygon list: " + list);
        }

        private void makeMarker(SafeAreaListItemVo item, int index){
            log.debug(">>>>>>>> makeMarker " + item);

            Marker marker = new Marker();
            marker.setPosition(new com.naver.maps.geometry.LatLng(item.getCenterLat(), item.getCenterLon()));
            // A black base icon so the tint colors show unchanged: red for ADD_A, yellow for ADD_S
            // and green otherwise.
            marker.setIcon(MarkerIcons.BLACK);
            if(item.getAreaType()==AreaType.ADD_A) {
                marker.setIconTintColor(0xFFFF0000);
            } else if(item.getAreaType()== AreaType.ADD_S){
                marker.setIconTintColor(0xFFFFFF00);
            } else {
                marker.setIconTintColor(0xFF00FF00);
            }

            marker.setTag(String.valueOf(index));
            // z-index 100 keeps markers above the polygons. The tag is the index as a string.
            marker.setZIndex(100);
            marker.setMap(this.naverMap);

            markerOverlayMap.put(index, marker);
        }

        /**
         * Builds the manual-area circle as a point ring and converts it to Naver coordinates, with
         * a 5-pixel outline.
         */
        public void makePolygon(int fillColor, int strokeColor ,SafeAreaListItemVo item, int index, boolean isEnable) {
            List<com.naver.maps.geometry.LatLng> voListCoordinate = MapHelper.googleToNaverLatLngList(
                    GeoUtils.makeCircleOutside(new LatLng(item.getCenterLat(), item.getCenterLon()), item.getAreaRadius()));

            PolygonOverlay polygonOverlay = new PolygonOverlay();
            polygonOverlay.setCoords(voListCoordinate);
            polygonOverlay.setColor(fillColor);
            polygonOverlay.setOutlineColor(strokeColor);
            polygonOverlay.setOutlineWidth(5);
            polygonOverlay.setMap(naverMap);
            polygonOverlay.setTag(index);
            polygonOverlays.put(index, polygonOverlay);
        }

        /**
         * Builds a polygon from stored points, which already hold latitude and longitude
         * separately.
         */
        public void makePolygon(int fillColor, int strokeColor ,List<SafeAreaListItemVo.Coordinate> coordinates, int index, boolean isEnable) {
            log.debug(">>>>>>>> makePolygon " + coordinates);
            List<com.naver.maps.geometry.LatLng> voListCoordinate =  new ArrayList<>();
            for(SafeAreaListItemVo.Coordinate item : coordinates){
                voListCoordinate.add(new com.naver.maps.geometry.LatLng(item.getLat(), item.getLon()));
            }

            PolygonOverlay polygonOverlay = new PolygonOverlay();
            polygonOverlay.setCoords(voListCoordinate);
            polygonOverlay.setColor(fillColor);
            polygonOverlay.setOutlineColor(strokeColor);
            polygonOverlay.setOutlineWidth(5);
            polygonOverlay.setMap(naverMap);
            polygonOverlay.setTag(index);
            polygonOverlays.put(index, polygonOverlay);
        }

        /**
         * Only detaches the shared circle overlay; markers are removed by clearMarkers.
         */
        private void clearMarker(){
            if(circleOverlay != null){
                circleOverlay.setMap(null);
            }
        }

        /**
         * Detaches the circle, removes every marker and polygon from the map, and empties both
         * registries.
         */
        private void clearAll(){
            hideCircle();
            resetCircle();
            clearMarker();
            clearMarkers();
            clearPolygons();
        }

        private void hideCircle(){
            if(circleOverlay != null){
                circleOverlay.setMap(null);
            }
        }

        private void clearMarkers() {
            // Each overlay is detached from the map before the registry is emptied, so none stay
            // visible.
            for(Map.Entry<Integer, Marker> elem : (Set<Map.Entry<Integer, Marker>>)markerOverlayMap.entrySet()){
                elem.getValue().setMap(null);
            }
            markerOverlayMap.clear();
        }

        private void clearPolygons() {
            for(Map.Entry<Integer, PolygonOverlay> elem : (Set<Map.Entry<Integer, PolygonOverlay>>)polygonOverlays.entrySet()){
                elem.getValue().setMap(null);
            }
            polygonOverlays.clear();
        }

        private void resetCircle() {
            if(circleOverlay != null){
                circleOverlay.setMap(null);
            }
        }

        private InfoWindow createInfoWindow(final String infoText, Marker marker) {
            InfoWindow marker_infoWindow = new InfoWindow();
            // If the marker already shows a window, that window is closed and the new one is not
            // opened. Repeated taps therefore alternate between open and closed.
            if (marker.getInfoWindow() != null) {
                marker.getInfoWindow().close();
            } else {
                marker_infoWindow.open(marker);
            }

            // The text adapter is set after open() on the new window and returns the fixed text
            // passed in.
            marker_infoWindow.setAdapter(new InfoWindow.DefaultTextAdapter(activity) {
                @NonNull
                @Override
                public CharSequence getText(@NonNull InfoWindow _inforWindow) {
                    return infoText;
                }
            });
            return marker_infoWindow;
        }

        private void onPolygonOverlayClick(Overlay overlay, int position, SafeAreaListItemVo safePolygonData) {
            log.debug(">>>>>>>>>> polygonClick  pos : " + position + "  safePolygonData : " + safePolygonData.toString());
        }

        /**
         * Pans to the marker with easing and opens an empty-text window. Returning false leaves
         * the tap unconsumed.
         */
        private boolean onUserMarkerClick(Marker marker, Overlay overlay) {
            CameraUpdate cameraUpdate = CameraUpdate.scrollTo(marker.getPosition())
                    .animate(CameraAnimation.Easing);
            naverMap.moveCamera(cameraUpdate);
            createInfoWindow("", marker);
            return false;
        }

        /**
         * Scrolls only, so the zoom level stays as it is.
         */
        public void moveCamera(com.naver.maps.geometry.LatLng latlng2) {
            CameraUpdate cameraUpdate = CameraUpdate.scrollTo(latlng2)
                    .animate(CameraAnimation.Easing);
            naverMap.moveCamera(cameraUpdate);
        }

        /**
         * Reuses the single overlay: center, radius and fill are replaced, then it is attached to
         * the map.
         */
        private void drawCircleAt(@NonNull com.naver.maps.geometry.LatLng latlng2, int radius) {
            circleOverlay.setCenter(latlng2);
            circleOverlay.setRadius(radius);
            circleOverlay.setColor(GREEN_50);
            circleOverlay.setTag(latlng2);
            circleOverlay.setMap(naverMap);
        }

        @Override
        public void onMapClick(@NonNull PointF pointF, @NonNull com.naver.maps.geometry.LatLng latlng2) {
            log.debug(">>>>>>>>>> onMapClick " + latlng2 + ", " + pointF);
            // Stored for the auto-input button, which falls back to nowPosition while a coordinate
            // is 0.
            this.clickLatLng2 = latlng2;
            GeoUtils.GeoAddress addressName = GeoUtils.getGeoLocationAddress(activity, latlng2.latitude, latlng2.longitude);
            String addres = MapHelper.getLocaleSimpleAddress(addressName.address);

            //create circle
            drawCircleAt(latlng2, activity.userInputRaduis);
            // Draws the circle at the current radius, requests the district boundary at the tap,
            // and shows the placement controls.
            activity.requestBorderAreaSido(SearchType.TYPE_SIGUN, null, true, "POINT(" + latlng2.longitude + " " + latlng2.latitude + ")", false);
            activity.showSeekBarAndBtns();
        }

        @Override
        public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus status) {

        }

        public void setCircleRadius(int radius){
            if(circleOverlay != null){
                circleOverlay.setRadius(radius);
            }
        }

        public void setMapClickMode(boolean isMap) {
            if(isMap){
                naverMap.setOnMapClickListener(null);
            } else {
                naverMap.setOnMapClickListener(this);
            }
        }
    }


    /**
     * Feeds the bottom list from the list it was built with. Rows show number, name, selection
     * state and a type badge, and a row tap moves the map to that area.
     */
    public class SafeAreaListAdapter extends RecyclerView.Adapter{
        private final SafeAreaMapActivity activity;
        public ArrayList<SafeAreaListItemVo> mList = new ArrayList<>();

        public SafeAreaListAdapter(SafeAreaMapActivity activity, ArrayList<SafeAreaListItemVo> mList) {
            this.activity = activity;
            this.mList = mList;
        }

        /**
         * This form keeps its own empty list instead of sharing locationList.
         */
        public SafeAreaListAdapter(SafeAreaMapActivity safeAreaMapActivity) {
            this.activity = safeAreaMapActivity;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Bridges the raw adapter signature to the typed holder overload.
            onBindViewHolder((ItemViewHolder)holder, position);
        }

        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            log.debug(">>>>>>>>>> PolygonListAdapter onBindViewHolder  mList : " + this.mList.size());
            // An out-of-range position or an empty list shows the no-data row instead of item
            // fields.
            if (this.mList != null && this.mList.size() != 0 && position >= 0 && position < this.mList.size()) {
                SafeAreaListItemVo safePolygonData = this.mList.get(position);
                // A null element also shows the no-data row.
                if (safePolygonData == null) {
                    holder.itemNoData.setVisibility(View.VISIBLE);
                    holder.textView.setVisibility(View.GONE);
                    holder.itemType.setVisibility(View.GONE);
                    return;
                }

                holder.itemNoData.setVisibility(View.GONE);
                holder.textView.setVisibility(View.VISIBLE);
                holder.itemType.setVisibility(View.VISIBLE);
                // Numbering is 1-based: position 0 shows "1".
                holder.itemCount.setText(String.valueOf(position + 1));
                holder.textView.setText(safePolygonData.getAreaName());
                // Selected styling follows the item's areaUse flag.
                holder.textView.setSelected(safePolygonData.getAreaUse());

                holder.textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time rather than the bound position, so
                        // later list changes do not send the tap to the wrong item.
                        int currentIndexRow = holder.getBindingAdapterPosition();
                        if (currentIndexRow != RecyclerView.NO_POSITION && currentIndexRow >= 0 && currentIndexRow < mList.size()) {
                            SafeAreaListItemVo safePolygonData = mList.get(currentIndexRow);
                            if (safePolygonData == null) {
                                log.debug(">>>>>>>>> 클릭된 아이템 데이터가 null입니다.");
                                return;
                            }

                            com.naver.maps.geometry.LatLng latlng2;
                            LatLng findClickLatLng;

                            // On Google, centers the camera, draws a circle without placement
                            // controls and adds a marker. The marker replaces the markerList entry
                            // under that row index.
                            if (defaultMapType == MapType.GoogleMap) {
                                findClickLatLng = new LatLng(safePolygonData.getCenterLat(), safePolygonData.getCenterLon());
                                safeAreaGoogleFragment.modeCameraPostion(findClickLatLng);
                                safeAreaGoogleFragment.drawUserInputCircle(new LatLng(safePolygonData.getCenterLat(), safePolygonData.getCenterLon()), safePolygonData.getAreaRadius(), false);
                                safeAreaGoogleFragment.makeMarker(safePolygonData,  currentIndexRow);
                                log.debug(">>>>>>>> google 추가,  item click : " + safeAreaGoogleFragment.markerList.size());
                            } else {
                                // On Naver, the camera pans, a marker is added and the shared
                                // circle is moved to the area.
                                safeAreaNaverFragment.moveCamera(new com.naver.maps.geometry.LatLng(safePolygonData.getCenterLat(), safePolygonData.getCenterLon()));
                                safeAreaNaverFragment.makeMarker(safePolygonData,   currentIndexRow);
                                latlng2 = new com.naver.maps.geometry.LatLng(safePolygonData.getCenterLat(), safePolygonData.getCenterLon());
                                safeAreaNaverFragment.drawCircleAt(latlng2, safePolygonData.getAreaRadius());
                                log.debug(">>>>>>>>>>>>> naver 추가,  item click : " + safePolygonData);
                            }
                        } else {
                            log.debug(">>>>>>>>> 클릭 이벤트 처리 중 유효하지 않은 position: " + currentIndexRow);
                        }
                    }
                });

                // The badge background and text follow the area type: manual, ADD_A, or anything
                // else.
                if(safePolygonData.getAreaType() == AreaType.ADD_MANUAL) {
                    holder.itemType.setBackgroundResource(R.drawable.safe_area_list_item_manual_bg);
                    holder.itemType.setText(R.string.safe_area_item_list_manual);
                } else if( safePolygonData.getAreaType() == AreaType.ADD_A){
                    holder.itemType.setBackgroundResource(R.drawable.safe_area_list_item_fc_child_bg);
                    holder.itemType.setText(R.string.safe_area_item_list_auto_a);
                } else {
                    holder.itemType.setBackgroundResource(R.drawable.safe_area_list_item_sc_child_bg);
                    holder.itemType.setText(R.string.safe_area_item_list_auto_s);
                }

            } else {
                holder.itemNoData.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                holder.itemType.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_safemap_bottom_list, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Arithmetic mean of the points' longitudes and latitudes. For example, (lat 0, lon 0) and
         * (lat 4, lon 2) give lat 2, lon 1.
         */
        public LatLng centroid(List<LatLng> coords) {
            double centroid[] = {0.0, 0.0};

            for (int i = 0; i < coords.size(); i++) {
                centroid[0] += coords.get(i).longitude;
                centroid[1] += coords.get(i).latitude;
            }

            int totalPoints = coords.size();
            centroid[0] = centroid[0] / totalPoints;
            centroid[1] = centroid[1] / totalPoints;

            return new LatLng(centroid[1], centroid[0]);
        }

        /**
         * Empties the list object itself; when built over locationList, that list is emptied too.
         */
        public void clear() {
            mList.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns the same list object, not a copy; the auto-input button copies it into
         * savedList.
         */
        public ArrayList<SafeAreaListItemVo> getAdapterList() {
            return mList;
        }
    }
    /**
     * Holds the four text views of one list row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView itemType;
        public TextView itemNoData;
        public TextView itemCount;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.state_tx);
            itemType = (TextView) itemView.findViewById(R.id.item_type);
            itemNoData = (TextView) itemView.findViewById(R.id.item_no_data);
            itemCount = (TextView) itemView.findViewById(R.id.item_count);
        }
    }

    /**
     * Gson target for a record's geom_json: a list of rings, each ring a list of [lon, lat]
     * points.
     */
    public class SchoolAreaCoordinates {

        private String type;
        private List<List<List<Double>>> coordinates;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<List<List<Double>>> getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(List<List<List<Double>>> coordinates) {
            this.coordinates = coordinates;
        }

        @Override
        public String toString() {
            return "SchoolAreaCoordinates{" +
                    "type='" + type + '\'' +
                    ", coordinates=" + coordinates +
                    '}';
        }
    }


    /**
     * Same ring and point shape as SchoolAreaCoordinates.
     */
    public class GnomJson {

        private String type;
        private List<List<List<Double>>> coordinates;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<List<List<Double>>> getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(List<List<List<Double>>> coordinates) {
            this.coordinates = coordinates;
        }

    }

    /**
     * ADD_A marks items from the first candidate step, ADD_S items from the school-zone step, and
     * ADD_MANUAL circles drawn by the user.
     */
    public enum AreaType{
        ADD_A,
        ADD_S,
        ADD_MANUAL
    }

    /**
     * Gson target for one candidate record; field names match the JSON keys. getSafeAreaListItemVo
     * reads the id, the two name fields, geom_json and the two coordinate strings.
     */
    public class Item {

        private long afos_fid;
        private String afos_id;
        private String bjd_cd;
        private String spot_cd;
        private String sido_sgg_nm;
        private String spot_nm;
        private long occrrnc_cnt;
        private long caslt_cnt;
        private long dth_dnv_cnt;
        private long se_dnv_cnt;
        private long sl_dnv_cnt;
        private long wnd_dnv_cnt;
        /**
         * A JSON document stored as a string, parsed again into SchoolAreaCoordinates.
         */
        private String geom_json;
        /**
         * Coordinates arrive as text and are converted with Double.parseDouble.
         */
        private String lo_crd;
        private String la_crd;

        public long getAfos_fid() {
            return afos_fid;
        }

        public void setAfos_fid(long afos_fid) {
            this.afos_fid = afos_fid;
        }

        public String getAfos_id() {
            return afos_id;
        }

        public void setAfos_id(String afos_id) {
            this.afos_id = afos_id;
        }

        public String getBjd_cd() {
            return bjd_cd;
        }

        public void setBjd_cd(String bjd_cd) {
            this.bjd_cd = bjd_cd;
        }

        public String getSpot_cd() {
            return spot_cd;
        }

        public void setSpot_cd(String spot_cd) {
            this.spot_cd = spot_cd;
        }

        public String getSido_sgg_nm() {
            return sido_sgg_nm;
        }

        public void setSido_sgg_nm(String sido_sgg_nm) {
            this.sido_sgg_nm = sido_sgg_nm;
        }

        public String getSpot_nm() {
            return spot_nm;
        }

        public void setSpot_nm(String spot_nm) {
            this.spot_nm = spot_nm;
        }

        public long getOccrrnc_cnt() {
            return occrrnc_cnt;
        }

        public void setOccrrnc_cnt(long occrrnc_cnt) {
            this.occrrnc_cnt = occrrnc_cnt;
        }

        public long getCaslt_cnt() {
            return caslt_cnt;
        }

        public void setCaslt_cnt(long caslt_cnt) {
            this.caslt_cnt = caslt_cnt;
        }

        public long getDth_dnv_cnt() {
            return dth_dnv_cnt;
        }

        public void setDth_dnv_cnt(long dth_dnv_cnt) {
            this.dth_dnv_cnt = dth_dnv_cnt;
        }

        public long getSe_dnv_cnt() {
            return se_dnv_cnt;
        }

        public void setSe_dnv_cnt(long se_dnv_cnt) {
            this.se_dnv_cnt = se_dnv_cnt;
        }

        public long getSl_dnv_cnt() {
            return sl_dnv_cnt;
        }

        public void setSl_dnv_cnt(long sl_dnv_cnt) {
            this.sl_dnv_cnt = sl_dnv_cnt;
        }

        public long getWnd_dnv_cnt() {
            return wnd_dnv_cnt;
        }

        public void setWnd_dnv_cnt(long wnd_dnv_cnt) {
            this.wnd_dnv_cnt = wnd_dnv_cnt;
        }

        public String getGeom_json() {
            return geom_json;
        }

        public void setGeom_json(String geom_json) {
            this.geom_json = geom_json;
        }

        public String getLo_crd() {
            return lo_crd;
        }

        public void setLo_crd(String lo_crd) {
            this.lo_crd = lo_crd;
        }

        public String getLa_crd() {
            return la_crd;
        }

        public void setLa_crd(String la_crd) {
            this.la_crd = la_crd;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "afos_fid=" + afos_fid +
                    ", afos_id='" + afos_id + '\'' +
                    ", bjd_cd='" + bjd_cd + '\'' +
                    ", spot_cd='" + spot_cd + '\'' +
                    ", sido_sgg_nm='" + sido_sgg_nm + '\'' +
                    ", spot_nm='" + spot_nm + '\'' +
                    ", occrrnc_cnt=" + occrrnc_cnt +
                    ", caslt_cnt=" + caslt_cnt +
                    ", dth_dnv_cnt=" + dth_dnv_cnt +
                    ", se_dnv_cnt=" + se_dnv_cnt +
                    ", sl_dnv_cnt=" + sl_dnv_cnt +
                    ", wnd_dnv_cnt=" + wnd_dnv_cnt +
                    ", geom_json='" + geom_json + '\'' +
                    ", lo_crd='" + lo_crd + '\'' +
                    ", la_crd='" + la_crd + '\'' +
                    '}';
        }
    }

    /**
     * Wrapper whose item list holds the records of one response block.
     */
    public class Items {

        private List<Item> item;

        public List<Item> getItem() {
            return item;
        }

        public void setItem(List<Item> item) {
            this.item = item;
        }

    }

    /**
     * One page of records; the conversion path is rawContent, then items, then item.
     */
    public class RawContent {

        private Items items;
        private long numOfRows;
        private long pageNo;
        private String resultCode;
        private ResultMsg resultMsg;
        private long totalCount;

        public Items getItems() {
            return items;
        }

        public void setItems(Items items) {
            this.items = items;
        }

        public long getNumOfRows() {
            return numOfRows;
        }

        public void setNumOfRows(long numOfRows) {
            this.numOfRows = numOfRows;
        }

        public long getPageNo() {
            return pageNo;
        }

        public void setPageNo(long pageNo) {
            this.pageNo = pageNo;
        }

        public String getResultCode() {
            return resultCode;
        }

        public void setResultCode(String resultCode) {
            this.resultCode = resultCode;
        }

        public ResultMsg getResultMsg() {
            return resultMsg;
        }

        public void setResultMsg(ResultMsg resultMsg) {
            this.resultMsg = resultMsg;
        }

        public long getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(long totalCount) {
            this.totalCount = totalCount;
        }

    }

    /**
     * Result codes of a record page.
     */
    public enum ResultMsg {
        NODATA_ERROR,
        NORMAL_CODE;

        public static ResultMsg forValue(String value) throws IOException {
            // Matching is exact and case-sensitive; any other text throws IOException.
            if (value.equals("NODATA_ERROR")) return NODATA_ERROR;
            if (value.equals("NORMAL_CODE")) return NORMAL_CODE;
            throw new IOException("Cannot deserialize ResultMsg");
        }

        /**
         * Returns each constant's own name, so the trailing null is reached by no constant.
         */
        public String toValue() {
            switch (this) {
                case NODATA_ERROR: return "NODATA_ERROR";
                case NORMAL_CODE: return "NORMAL_CODE";
            }
            return null;
        }
    }


    /**
     * One response block; makeSafeLocationFcChild and makeSafeLocationScChild read only its
     * rawContent.
     */
    public class Dvo {

        private long num;
        private RawContent rawContent;
        private long rawContentSize;
        private String reqURI;

        public long getNum() {
            return num;
        }

        public void setNum(long num) {
            this.num = num;
        }

        public RawContent getRawContent() {
            return rawContent;
        }

        public void setRawContent(RawContent rawContent) {
            this.rawContent = rawContent;
        }

        public long getRawContentSize() {
            return rawContentSize;
        }

        public void setRawContentSize(long rawContentSize) {
            this.rawContentSize = rawContentSize;
        }

        public String getReqURI() {
            return reqURI;
        }

        public void setReqURI(String reqURI) {
            this.reqURI = reqURI;
        }

    }

    /**
     * The "extras" object of a candidate response; both conversion methods read its dvo list.
     */
    public class Extras {

        private List<Dvo> dvo;
        private long num;
        private long totalNum;
        private Vo vo;

        public List<Dvo> getDvo() {
            return dvo;
        }

        public void setDvo(List<Dvo> dvo) {
            this.dvo = dvo;
        }

        public long getNum() {
            return num;
        }

        public void setNum(long num) {
            this.num = num;
        }

        public long getTotalNum() {
            return totalNum;
        }

        public void setTotalNum(long totalNum) {
            this.totalNum = totalNum;
        }

        public Vo getVo() {
            return vo;
        }

        public void setVo(Vo vo) {
            this.vo = vo;
        }

    }

    /**
     * Request metadata of a candidate response.
     */
    public class Vo {

        private String checksum;
        private long rawContentTotalSize;
        private long reqDate;
        private String reqType;
        private String reqURI;
        private long reqUpdate;
        private long seq;

        public String getChecksum() {
            return checksum;
        }

        public void setChecksum(String checksum) {
            this.checksum = checksum;
        }

        public long getRawContentTotalSize() {
            return rawContentTotalSize;
        }

        public void setRawContentTotalSize(long rawContentTotalSize) {
            this.rawContentTotalSize = rawContentTotalSize;
        }

        public long getReqDate() {
            return reqDate;
        }

        public void setReqDate(long reqDate) {
            this.reqDate = reqDate;
        }

        public String getReqType() {
            return reqType;
        }

        public void setReqType(String reqType) {
            this.reqType = reqType;
        }

        public String getReqURI() {
            return reqURI;
        }

        public void setReqURI(String reqURI) {
            this.reqURI = reqURI;
        }

        public long getReqUpdate() {
            return reqUpdate;
        }

        public void setReqUpdate(long reqUpdate) {
            this.reqUpdate = reqUpdate;
        }

        public long getSeq() {
            return seq;
        }

        public void setSeq(long seq) {
            this.seq = seq;
        }

    }

    /**
     * Top-level candidate response. result is compared with "success", "error" and "empty"; any
     * other value leads to no branch.
     */
    public class SafeAreaResult {

        private Extras extras;
        private String result;

        public Extras getExtras() {
            return extras;
        }

        public void setExtras(Extras extras) {
            this.extras = extras;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

    }

    /**
     * Device message carrying a protector flag, sender id, code and stage. Being static, it can be
     * created without an activity instance.
     */
    public static class SafeAreaConnect extends DeviceMessage{
        private boolean isProtector = false;
        private String senderDeviceId;
        private String code;
        private String stage;

        public SafeAreaConnect() {
        }

        public SafeAreaConnect(int type, String content, long length) {
            super(type, content, length);
        }

        public boolean isProtector() {
            return isProtector;
        }

        public String getSenderDeviceId() {
            return senderDeviceId;
        }

        public String getCode() {
            return code;
        }

        public String getStage() {
            return stage;
        }

        public void setProtector(boolean protector) {
            isProtector = protector;
        }

        public void setSenderDeviceId(String senderDeviceId) {
            this.senderDeviceId = senderDeviceId;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setStage(String stage) {
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "SafeAreaConnect{" +
                    "isProtector=" + isProtector +
                    ", senderDeviceId='" + senderDeviceId + '\'' +
                    ", code='" + code + '\'' +
                    ", stage='" + stage + '\'' +
                    ", super ='" + super.toString() + '\'' +
                    '}';
        }

    }

    /**
     * Device message carrying an area-check result with the spot name, the people involved, the
     * area id and coordinates as strings.
     */
    public static class CheckSafeAreaResult extends DeviceMessage {

        private boolean isResult = false;
        private String spot_nm;
        private String senderName;
        private String receiverName;
        private String receiverId;
        /**
         * type starts as "1" unless a setter changes it.
         */
        private String type = "1";
        private String senderDeviceId;
        private String area_id;
        private String lon;
        private String lat;

        public CheckSafeAreaResult() {
            super();
        }

        public CheckSafeAreaResult(int type, String content, long length) {
            super(type, content, length);
        }

        /**
         * Sets only the flag, spot name and receiver name; the other fields stay null.
         */
        public CheckSafeAreaResult(int type, String content, long length,  boolean isResult, String spot_nm, String receiverName) {
            super(type, content, length);
            this.isResult = isResult;
            this.spot_nm = spot_nm;
            this.receiverName = receiverName;
        }

        public boolean isResult() {
            return isResult;
        }

        public String getSpot_nm() {
            return spot_nm;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public String getReceiverId() {
            return receiverId;
        }

        public String getSenderName() {
            return senderName;
        }

        public String getType() {
            return type;
        }

        public String getSenderDeviceId() {
            return senderDeviceId;
        }

        public String getArea_id() {
            return area_id;
        }

        public String getLon() {
            return lon;
        }

        public String getLat() {
            return lat;
        }

        public void setSpot_nm(String spot_nm) {
            this.spot_nm = spot_nm;
        }

        public void setReceiverName(String receiverName) {
            this.receiverName = receiverName;
        }

        public void setReceiverId(String receiverId) {
            this.receiverId = receiverId;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setSenderDeviceId(String senderDeviceId) {
            this.senderDeviceId = senderDeviceId;
        }

        public void setArea_id(String area_id) {
            this.area_id = area_id;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        @Override
        public String toString() {
            return   "CheckSafeAreaResult{" +
                    "isResult=" + isResult +
                    ", spot_nm='" + spot_nm + '\'' +
                    ", receiverName='" + receiverName + '\'' +
                    ", receiverId='" + receiverId + '\'' +
                    ", senderName='" + senderName + '\'' +
                    ", type=" + type +
                    ", senderDeviceId='" + senderDeviceId + '\'' +
                    ", area_id='" + area_id + '\'' +
                    ", lon='" + lon + '\'' +
                    ", lat='" + lat + '\'' +
                    ", super ='" + super.toString() + '\'' +
                    '}';
        }
    }


    /**
     * Gson target for the boundary result's feature list and bounding box.
     */
    public class FeatureCollection {

        private String type;
        private List<Double> bbox;
        private List<Feature> features;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<Double> getBbox() {
            return bbox;
        }

        public void setBbox(List<Double> bbox) {
            this.bbox = bbox;
        }

        public List<Feature> getFeatures() {
            return features;
        }

        public void setFeatures(List<Feature> features) {
            this.features = features;
        }

        @Override
        public String toString() {
            return "FeatureCollection{" +
                    "type='" + type + '\'' +
                    ", bbox=" + bbox +
                    ", features=" + features +
                    '}';
        }
    }


    /**
     * Boundary API "response" object. Its status is checked for "OK" and "NOT_FOUND".
     */
    public class Response {

        private Service service;
        private String status;
        private Record record;
        private Page page;
        private Result result;

        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Record getRecord() {
            return record;
        }

        public void setRecord(Record record) {
            this.record = record;
        }

        public Page getPage() {
            return page;
        }

        public void setPage(Page page) {
            this.page = page;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "service=" + service +
                    ", status='" + status + '\'' +
                    ", record=" + record +
                    ", page=" + page +
                    ", result=" + result +
                    '}';
        }
    }

    /**
     * Service metadata of a boundary response.
     */
    public class Service {

        private String name;
        private String version;
        private String operation;
        private String time;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }


        @Override
        public String toString() {
            return "Service{" +
                    "name='" + name + '\'' +
                    ", version='" + version + '\'' +
                    ", operation='" + operation + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }
    /**
     * Record counts of a boundary response, kept as strings.
     */
    public class Record {

        private String total;
        private String current;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getCurrent() {
            return current;
        }

        public void setCurrent(String current) {
            this.current = current;
        }

    }

    /**
     * Paging data of a boundary response, kept as strings.
     */
    public class Page {

        private String total;
        private String current;
        private String size;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getCurrent() {
            return current;
        }

        public void setCurrent(String current) {
            this.current = current;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        @Override
        public String toString() {
            return "Page{" +
                    "total='" + total + '\'' +
                    ", current='" + current + '\'' +
                    ", size='" + size + '\'' +
                    '}';
        }
    }

    /**
     * Holds the feature collection of a boundary response.
     */
    public class Result {

        private FeatureCollection featureCollection;

        public FeatureCollection getFeatureCollection() {
            return featureCollection;
        }

        public void setFeatureCollection(FeatureCollection featureCollection) {
            this.featureCollection = featureCollection;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "featureCollection=" + featureCollection +
                    '}';
        }
    }

    /**
     * Region names and codes of a boundary feature. getDataAndDrawCircle reads ctprvn_cd, sig_cd
     * or emd_cd depending on the SearchType.
     */
    public class Properties {

        private String sig_cd;
        private String sig_eng_nm;
        private String full_nm;
        private String sig_kor_nm;
        private String ctp_eng_nm;
        private String ctprvn_cd;
        private String ctp_kor_nm;
        private String emd_kor_nm;
        private String emd_eng_nm;
        private String emd_cd;

        public String getSig_cd() {
            return sig_cd;
        }

        public void setSig_cd(String sig_cd) {
            this.sig_cd = sig_cd;
        }

        public String getSig_eng_nm() {
            return sig_eng_nm;
        }

        public void setSig_eng_nm(String sig_eng_nm) {
            this.sig_eng_nm = sig_eng_nm;
        }

        public String getFull_nm() {
            return full_nm;
        }

        public void setFull_nm(String full_nm) {
            this.full_nm = full_nm;
        }

        public String getSig_kor_nm() {
            return sig_kor_nm;
        }

        public void setSig_kor_nm(String sig_kor_nm) {
            this.sig_kor_nm = sig_kor_nm;
        }

        public String getCtp_eng_nm() {
            return ctp_eng_nm;
        }

        public void setCtp_eng_nm(String ctp_eng_nm) {
            this.ctp_eng_nm = ctp_eng_nm;
        }

        public String getCtprvn_cd() {
            return ctprvn_cd;
        }

        public void setCtprvn_cd(String ctprvn_cd) {
            this.ctprvn_cd = ctprvn_cd;
        }

        public String getCtp_kor_nm() {
            return ctp_kor_nm;
        }

        public void setCtp_kor_nm(String ctp_kor_nm) {
            this.ctp_kor_nm = ctp_kor_nm;
        }

        public String getEmd_kor_nm() {
            return emd_kor_nm;
        }

        public void setEmd_kor_nm(String emd_kor_nm) {
            this.emd_kor_nm = emd_kor_nm;
        }

        public String getEmd_eng_nm() {
            return emd_eng_nm;
        }

        public void setEmd_eng_nm(String emd_eng_nm) {
            this.emd_eng_nm = emd_eng_nm;
        }

        public String getEmd_cd() {
            return emd_cd;
        }

        public void setEmd_cd(String emd_cd) {
            this.emd_cd = emd_cd;
        }

        @Override
        public String toString() {
            return "Properties{" +
                    "sig_cd='" + sig_cd + '\'' +
                    ", sig_eng_nm='" + sig_eng_nm + '\'' +
                    ", full_nm='" + full_nm + '\'' +
                    ", sig_kor_nm='" + sig_kor_nm + '\'' +
                    ", ctp_eng_nm='" + ctp_eng_nm + '\'' +
                    ", ctprvn_cd='" + ctprvn_cd + '\'' +
                    ", ctp_kor_nm='" + ctp_kor_nm + '\'' +
                    ", emd_kor_nm='" + emd_kor_nm + '\'' +
                    ", emd_eng_nm='" + emd_eng_nm + '\'' +
                    ", emd_cd='" + emd_cd + '\'' +
                    '}';
        }
    }

    /**
     * Four list levels: polygons, then rings, then points, then a [lon, lat] pair.
     */
    public class Geometry {

        private String type;
        private List<List<List<List<Double>>>> coordinates;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<List<List<List<Double>>>> getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(List<List<List<List<Double>>>> coordinates) {
            this.coordinates = coordinates;
        }

        @Override
        public String toString() {
            return "Geometry{" +
                    "type='" + type + '\'' +
                    ", coordinates=" + coordinates +
                    '}';
        }
    }

    /**
     * One boundary feature with its shape and region properties.
     */
    public class Feature {

        private String type;
        private Geometry geometry;
        private Properties properties;
        private String id;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public void setGeometry(Geometry geometry) {
            this.geometry = geometry;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        public String getID() {
            return id;
        }

        public void setID(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Feature{" +
                    "type='" + type + '\'' +
                    ", geometry=" + geometry +
                    ", properties=" + properties +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    // queries administrative boundary shapes from the VWorld data API
    public void requestBorderAreaSido(SearchType searchType, String searchValue, boolean geometry, String geomFilter, boolean movePosition) {
        // Sends a boundary query and draws the returned outline. searchType picks the layer, and a
        // geometry filter, when given, replaces the attribute filter.
        if (progressView != null) progressView.show();

        log.debug(">>>>>>>>>>>>>>>>> data type " + searchType + ", side:" + searchValue + ", geom:" + geometry + ", geomFil: " + geomFilter + ", movePosition: " + movePosition);

        String reqURL1 = "https://api.vworld.kr/req/data";
        String serviceKey1 = "YOUR_VWORLD_API_KEY";


        // The defaults below cover a type not matched in the chain; every SearchType constant has
        // its own branch.
        String data = "LT_C_ADSIGG_INFO";
        String attrFilter = "sig_cd:like:";
        if (searchType == SearchType.TYPE_SIDO) {
            data = "LT_C_ADSIDO_INFO";
            attrFilter = "ctprvn_cd:=:";
        } else if (searchType == SearchType.TYPE_SIGUN) {
            data = "LT_C_ADSIGG_INFO";
            attrFilter = "sig_cd:like:";
        } else if (searchType == SearchType.TYPE_DONG) {
            data = "LT_C_ADEMD_INFO";
            attrFilter = "emd_cd:like:";
        } else if (searchType == SearchType.TYPE_SIGUN_SERACH) {
            data = "LT_C_ADSIGG_INFO";
            attrFilter = "sig_kor_nm:like:";
        } else if (searchType == SearchType.TYPE_DONG_SERACH) {
            data = "LT_C_ADEMD_INFO";
            attrFilter = "emd_kor_nm:like:";
        }

        // an attribute filter is only sent when there is no geometry filter
        if (TextUtils.isEmpty(geomFilter)) {
            // For example, TYPE_SIGUN_SERACH with the value X sends "sig_kor_nm:like:X".
            attrFilter += searchValue;
        } else {
            // A null attribute filter accompanies every point query made from a map tap or
            // auto-input.
            attrFilter = null;
        }

        // Asks for one page of up to 1000 features in EPSG:4326, that is longitude and latitude in
        // degrees. The geometry flag is sent as "true" or "false".
        new HttpRequest()
                .setUrl(reqURL1)
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.JSON)
                .setUseUiThread(true)
                .addParameter("key", serviceKey1)
                .addParameter("request", "getfeature")
                .addParameter("size", "1000")
                .addParameter("page", "1")
                .addParameter("crs", "EPSG:4326")
                .addParameter("geometry", String.valueOf(geometry))
                .addParameter("data", data)
                .addParameter("attrfilter", attrFilter)
                .addParameter("geomFilter", geomFilter)
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        JSONObject json = (JSONObject) response;
                        try {
                            JSONObject jsnoData;
                            // getJSONObject throws when "response" is absent; the catch below
                            // rethrows that as a RuntimeException.
                            jsnoData = json.getJSONObject("response");

                            Response responseItem = gson.fromJson(jsnoData.toString(), Response.class);
                            log.debug(">>>>>>>>>>>>>>>> requestBorderAreaSido json :" + jsnoData);


                            // NOT_FOUND shows a toast and OK draws the features; any other status
                            // only hides the overlay.
                            if (responseItem.getStatus().equals("NOT_FOUND")) {
                                DialogUtils.showToast(mapActivity, "검색결과가 없습니다");
                            } else if (responseItem.getStatus().equals("OK")) {
                                Record record = responseItem.getRecord();
                                List<Feature> featureItems = responseItem.getResult().getFeatureCollection().getFeatures();
                                getDataAndDrawCircle(searchType, featureItems, movePosition);
                            }
                            if (progressView.isShow()) progressView.hide();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        progressView.hide();
                        log.debug(">>>>>>>>>>>>>>>>>> error " + request);
                    }
                })
                .execute(this);
    }

    /**
     * Walks every ring of every polygon in every feature and draws each one as the boundary,
     * recording the region code digits as it goes.
     */
    private void getDataAndDrawCircle(SearchType searchType, List<Feature> list, boolean movePosition) {

        for(Feature feature : list) {
            for(int i =0; i < feature.getGeometry().getCoordinates().size(); i++){
                List<List<List<Double>>> listout = feature.getGeometry().getCoordinates().get(i);
                for(int j =0; j < listout.size(); j++){
                    List<List<Double>> listIn = listout.get(j);
                    Properties vo = feature.getProperties();

                    // "11" stays for the two search types, whose code property is not read.
                    String searchValue = "11";

                    if (searchType == SearchType.TYPE_SIDO) {
                        searchValue = vo.getCtprvn_cd();
                    } else if (searchType == SearchType.TYPE_SIGUN) {
                        searchValue = vo.getSig_cd();
                    } else if (searchType == SearchType.TYPE_DONG) {
                        searchValue = vo.getEmd_cd();
                    }


                    // Codes longer than three characters keep the digits after the first two, for
                    // example "41135" gives 135. A two-digit province code leaves selectSigunCode
                    // unchanged.
                    if(searchValue.length() > 3) {
                        selectSigunCode = Integer.parseInt(searchValue.substring(2));
                    }

                    if(defaultMapType==MapType.GoogleMap) {
                        safeAreaGoogleFragment.drawBorderAreaPolygon(listIn, searchValue, vo);
                        // Only the Google path can move the camera, and it moves to nowPosition
                        // rather than to the boundary.
                        if(movePosition) {
                            safeAreaGoogleFragment.modeCameraPostion(nowPosition);
                        }
                    } else {
                        safeAreaNaverFragment.drawBorderAreaPolygon(listIn, searchValue, vo);
                    }
                }
            }
        }
    }

    // maps the province name found in the address to its region code
    public String getReqType(String nowAddres) {

        // The first name contained in the address wins, in the order listed. An address matching
        // none returns "11". For example, a match on the "41" branch produces reqType
        // "FrequentZoneChild41".
        String reqType = "";
        if(nowAddres.contains("서울특별시")){
            reqType += "11";
        } else if(nowAddres.contains("부산광역시")){
            reqType += "26";
        } else if(nowAddres.contains("대구광역시")){
            reqType += "27";
        } else if(nowAddres.contains("인천광역시")){
            reqType += "28";
        } else if(nowAddres.contains("광주광역시")){
            reqType += "29";
        } else if(nowAddres.contains("대전광역시")){
            reqType += "30";
        } else if(nowAddres.contains("울산광역시")){
            reqType += "31";
        } else if(nowAddres.contains("세종특별자치시")){
            reqType += "36";
        } else if(nowAddres.contains("경기도")){
            reqType += "41";
        } else if(nowAddres.contains("강원도")){
            reqType += "42";
        } else if(nowAddres.contains("충청북도")){
            reqType += "43";
        } else if(nowAddres.contains("충청남도")){
            reqType += "44";
        } else if(nowAddres.contains("전라북도")){
            reqType += "45";
        } else if(nowAddres.contains("전라남도")){
            reqType += "46";
        } else if(nowAddres.contains("경상북도")){
            reqType += "47";
        } else if(nowAddres.contains("경상남도")){
            reqType += "48";
        } else if(nowAddres.contains("제주특별자치도")){
            reqType += "50";
        }else {
            reqType += "11";
        }
        return reqType;
    }

    /**
     * Fetches the friend's saved areas with the receiver token. On success the parsed list is
     * passed to loadMapPolygonDrawByMy; other results only hide the overlay.
     */
    private void requestSafeAreaByFriend() {
        log.debug(">>>>>>>>>>>>>>>>>>>>> targetDeviceId " + deviceId);
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/safe/zone/list.do"))
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameter("targetDeviceId", deviceId)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this.mapActivity))
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        try {
                            if (progressView != null) progressView.hide();
                            JsonObject item = (JsonObject) response;
                            // A response without "result" throws; the catch routes that to
                            // onFailure.
                            String result = item.get("result").getAsString();
                            if (result.equals("success")) {
                                JsonObject obj = item.getAsJsonObject("extras");
                                JsonArray jsonArray = obj.getAsJsonArray("list");
                                ArrayList<SafeAreaListItemVo> jsonParsetList = new ArrayList<>();
                                // Each element of extras.list is parsed into an area item.
                                for(int i =0; i < jsonArray.size(); i++) {
                                    JsonObject jsonObject = (JsonObject)jsonArray.get(i);
                                    jsonParsetList.add(gson.fromJson(jsonObject.toString(), SafeAreaListItemVo.class));
                                }
                                loadMapPolygonDrawByMy(jsonParsetList);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        if (progressView.isShow()) progressView.hide();
                    }
                })
                .execute(this);
    }

    /**
     * Fetches the own areas with the user token. It keeps the entry addressed to receiverId, draws
     * it and rewrites the local copy.
     */
    private void requestSafeAreaByMy() {
        if (progressView != null) progressView.show();
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/user/safe/zone/list.do"))
                .setMethod(HttpMethod.GET)
                .setResponseBody(ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(this))
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        try {
                            JsonObject item = (JsonObject) response;
                            String result = item.get("result").getAsString();
                            log.debug(">>>>>>>>>>>> user/safe/zone/list :" + item);
                            if (result.equals("success")) {
                                JsonObject obj = item.getAsJsonObject("extras");
                                String hash = obj.get("hash").getAsString();
                                // The stored hash defaults to the current one, so the first fetch
                                // counts as unchanged.
                                String beforeHash = PrefUtils.get(context).getString("deviceSafeZoneHash", hash);

                                if (!hash.equals(beforeHash)) {
                                    isSafeAreaListChange = true;
                                 } else {
                                    isSafeAreaListChange = false;
                                }

                                // Saved for the comparison on the next fetch.
                                PrefUtils.put(context, "deviceSafeZoneHash", hash);

                                JsonArray jsonArray = obj.getAsJsonArray("datas");
                                JsonArray requestJsonArray;
                                JsonObject requestObject = null;
                                ArrayList<SafeAreaListItemVo> jsonParsetList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    // Each entry is one receiver's list; only the entry matching
                                    // this screen's receiverId is parsed.
                                    requestObject = (JsonObject) jsonArray.get(i);

                                    // This local variable shadows the field, so the comparison
                                    // names the field through SafeAreaMapActivity.this.
                                    String receiverId = requestObject.get("receiverId").getAsString();
                                    if (receiverId.equals(SafeAreaMapActivity.this.receiverId)) {
                                        requestJsonArray = requestObject.getAsJsonArray("list");
                                        // Cleared on each match, so when several entries match,
                                        // the last one wins.
                                        jsonParsetList.clear();
                                        for (int j = 0; j < requestJsonArray.size(); j++) {
                                            JsonObject jsonObject = (JsonObject) requestJsonArray.get(j);
                                            jsonParsetList.add(gson.fromJson(jsonObject.toString(), SafeAreaListItemVo.class));
                                        }
                                    }
                                }

                                log.debug(">>>>>>>>>>>>>>>> requestSafeAreaByMy list count " + jsonParsetList.size());
                                // A non-empty list is drawn; an empty one shows a toast.
                                if(jsonParsetList.size() > 0) {
                                    loadMapPolygonDrawByMy(jsonParsetList);
                                } else {
                                    DialogUtils.showToast(mapActivity, getString(R.string.safe_area_not_list_msg));
                                }
                                // The local database is rewritten from the same list, even when it
                                // is empty.
                                itemListDeleteAndInsert(jsonParsetList);
                            }
                            if (progressView.isShow()) progressView.hide();
                        } catch (Exception e) {
                            log.error("", e);
                            onFailure(request);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        if (progressView.isShow()) progressView.hide();
                    }
                })
                .execute(this);
    }

    /**
     * Posts the full list of areas for the target device. After a parsed response it returns the
     * screen to list mode and refetches.
     */
    public void requestSafeAreaServerUpload(ArrayList<SafeAreaListItemVo> list) {
        if(progressView != null) progressView.show();

        String jsonDataStr = gson.toJson(list);
        // Wraps the Gson array in a "list" object: two items give { "list" :[...]} and none gives
        // { "list" : []}.
        if(list.size() >= 1) {
            jsonDataStr = "{ \"list\" :" + jsonDataStr  + "}";
        } else if(list.size() == 0){
            jsonDataStr = "{ \"list\" : []}";
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] body = jsonDataStr.getBytes();
        new HttpRequest()
                .setUrl(app.getConfig().getHttpUrl(this, "/device/receiver/safe/zone/save.do"))
                .setMethod(HttpMethod.POST)
                .setRequestBody(BodyType.JSON)
                .setResponseBody(ResponseType.JSON)
                .setUseUiThread(true)
                .addParameter("targetDeviceId", this.deviceId)
                .addParameterMap(DeviceSession.getReceiverTokenParameterMap(this.mapActivity))
                .setContent(body)
                .setListener(new HttpResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, Object response) {
                        try {
                            JSONObject item = (JSONObject) response;
                            String result = item.getString("result");
                            log.debug(">>>>>>>>>>>>>>>>>>>>> requestSafeAreaServerUpload result:  [ " + result + "] ");
                            // "success" and "empty" show a toast; "error" goes through onFailure
                            // first.
                            if (result.equals("success")) {
                                DialogUtils.showToast(mapActivity, getString(R.string.safe_area_map_list_upload_complete));
                            } else if (result.equals("error")) {
                                onFailure(request);

                            } else if (result.equals("empty")) {
                                DialogUtils.showToast(mapActivity, getString(R.string.safe_area_map_list_no_data));
                            }
                            progressView.hide();
                            // After any parsed result, autoAddCencel leaves auto-input mode and
                            // refetches the stored areas.
                            autoAddCencel();
                        } catch (ClassCastException | JSONException e) {
                            log.error(">>>> ClassCastException error " + e.getLocalizedMessage());
                            DialogUtils.showToast(mapActivity, "보호구역 목록을 가져올수 없습니다.");
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request) {
                        progressView.hide();
                        // A failed request returns to list mode but keeps the lists as they are.
                        hideSeekBarAndBtns();
                        log.debug(">>>>>>>>>>>>>>>>>> safe/zone/save.do  error " + request.getResponseCode() + ", " + request.getRequestBody());
                    }
                })
                .execute(this);
    }
}
