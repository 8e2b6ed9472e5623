/*
 * Shows one person's safe areas on a Google Map, for viewing only. The activity reads the person
 * and a start position from its intent and hosts a map fragment. Once the map is ready, it fetches
 * the area list from the server. Each area is drawn as a filled polygon with a colored marker, and
 * the list then fills a bottom RecyclerView whose rows move the camera to their area. Activity and
 * fragment share state through direct field access: the fragment reads resizeData, myPostion and
 * myData and fills markerList, whose keys are the list positions the adapter binds.
 */
package com.lanravex.android.emergency.activity.safearea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.BaseUserFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.lanravex.android.emergency.vo.SafeAreaListItemVo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.hdodenhof.circleimageview.CircleImageView;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.model.FriendInfo;

import app.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.AppHelper;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.MapHelper;

public class SafeAreaViewerActivity extends BaseActivity {
	
    /**
     * Set to this in create and used as the Context for the HTTP request, the loading dialog and
     * error dialogs, including from inside the nested listener and fragment.
     */
    public SafeAreaViewerActivity activity;
    /**
     * The person whose areas are shown. create fills it from the local database by receiver id and
     * name, and its device id is the targetDeviceId sent to the server.
     */
    private FriendInfo myData;

    private AppCompatSeekBar radiusSeekBar;

    /**
     * Maps each area's index in the last drawn list to its map marker. drewSafeArea clears and
     * refills it, so a row position in the adapter can look up the matching marker.
     */
    public LinkedHashMap<Integer, Marker> markerList = new LinkedHashMap<>();

    private RecyclerView recyclerView;
    private SafeAreaListAdapter adapter;
    private final ArrayList<SafeAreaListItemVo> dbList = new ArrayList<SafeAreaListItemVo>();
    /**
     * When set, onMapReady centers on this area instead of myPostion, and drawUserInputArea draws
     * it as a colored circle with its own marker.
     */
    private SafeAreaListItemVo resizeData;

    private String receiverName;
    private String deviceId;
    private LoadingDialog progressView;
    private String OriVersion;
    private LinearLayout radiusLayout;

    /**
     * Built from the "lat" and "lon" intent extras. It is the fallback camera target and the
     * position of the person's own profile marker.
     */
    private LatLng myPostion;

    final private Gson gson = new Gson();
    private String receiverId;
    private final String TAG_GOOGLE_MAP_FRAGMENT = "google_map_fragment";
    /**
     * Created in updateUi. It owns the GoogleMap, so every drawing call from the activity goes
     * through this reference.
     */
    private SafeAreaGoogleFragment safeAreaGoogleFragment;


    /**
     * Binds the downloaded areas to bottom-list rows. Row position equals the area's index, which
     * is also its key in markerList.
     */
    public class SafeAreaListAdapter extends RecyclerView.Adapter {

        private final SafeAreaViewerActivity parentActivity;
        public ArrayList<SafeAreaListItemVo> mList = new ArrayList<>();

        public SafeAreaListAdapter(SafeAreaViewerActivity activity) {
            parentActivity = activity;
        }

        /**
         * Keeps the given list object itself rather than copying it, so later changes to that list
         * show up after a notify call.
         */
        public SafeAreaListAdapter(SafeAreaViewerActivity activity, ArrayList<SafeAreaListItemVo> list) {
            parentActivity = activity;
            mList = list;
        }

        @NonNull
        @Override
        public SafeAreaListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            //새로운 뷰 만들기
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_safemap_bottom_list, parent, false);

            return new SafeAreaListViewHolder(v);
        }

        // The adapter is untyped, so the generic binder forwards to the typed one
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder((SafeAreaListViewHolder) holder, position);
        }

        /**
         * With an empty list getItemCount is zero, so a bound row always has an item. The row
         * shows a 1-based number, the area name (selected when the area is in use) and a type
         * label chosen from the area type.
         */
        public void onBindViewHolder(@NonNull SafeAreaListViewHolder holder, final int position) {
            if(mList.size() == 0){
                holder.itemNoData.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                holder.itemType.setVisibility(View.GONE);
            }else{
                final SafeAreaListItemVo item = mList.get(position);
                holder.itemCount.setText(String.valueOf(position + 1));
                holder.textView.setText(item.getAreaName());
                holder.textView.setSelected(item.getAreaUse());

                // Tapping the name moves the camera to the area center at the fragment's fixed
                // zoom and opens the marker's info window. This works only while markerList holds
                // a marker under this position, which drewSafeArea guarantees for the list it
                // passed in.
                holder.textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LatLng targetPosition = new LatLng(item.getCenterLat(), item.getCenterLon());
                        safeAreaGoogleFragment.modeCameraPostion(targetPosition);
                        markerList.get(position).showInfoWindow();
                    }
                });

                // Manual areas get the manual label. ADD_A gets its own label, and every other
                // automatic type falls through to the ADD_S label.
                if (item.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL) {
                    holder.itemType.setBackgroundResource(DrawableRes.safe_area_list_item_manual_bg);
                    holder.itemType.setText(StringRes.safe_area_item_list_manual);
                } else {
                    if (item.getAreaType() == SafeAreaMapActivity.AreaType.ADD_A) {
                        holder.itemType.setBackgroundResource(DrawableRes.safe_area_list_item_fc_child_bg);
                        holder.itemType.setText(StringRes.safe_area_item_list_auto_a);
                    } else {
                        holder.itemType.setBackgroundResource(DrawableRes.safe_area_list_item_sc_child_bg);
                        holder.itemType.setText(StringRes.safe_area_item_list_auto_s);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Swaps in the caller's list by reference and redraws every row.
         */
        public void setList(ArrayList<SafeAreaListItemVo> list){
            this.mList = list;
            notifyDataSetChanged();
        }

        /**
         * Empties the list object in place. After setList, that is the same list the caller passed
         * in.
         */
        public void clear() {
            mList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the four text views of one row so binding does not search the layout again.
     */
    public class SafeAreaListViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView itemType;
        public TextView itemCount;
        public TextView itemNoData;

        public SafeAreaListViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(ViewIds.state_tx);
            itemType = itemView.findViewById(ViewIds.item_type);
            itemNoData = itemView.findViewById(ViewIds.item_no_data);
            itemCount = itemView.findViewById(ViewIds.item_count);
        }
    }

    /**
     * Owns the map for this screen: it draws the optional edited area, every downloaded area with
     * its marker, and the custom profile marker bitmap.
     */
    @SuppressLint("MissingPermission")
    public static class SafeAreaGoogleFragment extends BaseUserFragment implements OnMapReadyCallback {

        private GoogleMap googleMap;
        private View fragmentView;
        private SafeAreaViewerActivity parentActivity;
        /**
         * Fixed zoom used for every camera move. At level 14 a few streets around the target are
         * in view.
         */
        private final int zoomLevel = 14;
        public Circle userInputCircle;
        private Marker userMarker;
        private final ArrayList markers = new ArrayList();
        /**
         * Only one marker bitmap is kept at a time. createCustomMarker recycles the previous one
         * before drawing a new one.
         */
        private Bitmap markerBitmap = null;
        private Canvas markerCanvas = null;

        public SafeAreaGoogleFragment() {
        }

        /**
         * Used by updateUi to hand the activity over directly. The no-argument constructor leaves
         * parentActivity to be filled in onAttach.
         */
        public SafeAreaGoogleFragment(SafeAreaViewerActivity act) {
            parentActivity = act;
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            // When the system rebuilds the fragment through the no-argument constructor, the host
            // context is the only way back to the activity's shared fields.
            if (parentActivity == null && context instanceof SafeAreaViewerActivity) {
                parentActivity = (SafeAreaViewerActivity) context;
            }
        }

        /**
         * Removes anything drawn by a previous call first, so repeated calls never stack circles
         * or markers. It then draws resizeData, if present, in the color of its type.
         */
        private void drawUserInputArea(){
            if (userInputCircle != null) {
                userInputCircle.remove();
            }

            if (userMarker != null) {
                userMarker.remove();
            }

            for (Object marker : markers){
                Marker m = (Marker) marker;
                m.remove();
            }

            if (parentActivity.resizeData != null) {
                LatLng latLng = new LatLng(parentActivity.resizeData.getCenterLat(), parentActivity.resizeData.getCenterLon());

                CircleOptions circleOptions = new CircleOptions();

                // The three type checks are independent. A type matching none of them leaves the
                // circle with the library's default colors.
                if( parentActivity.resizeData.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL){
                    circleOptions.fillColor(SafeAreaMapActivity.GREEN_50);
                    circleOptions.strokeColor(0xFF00FF00);
                }

                if( parentActivity.resizeData.getAreaType() == SafeAreaMapActivity.AreaType.ADD_A){
                    circleOptions.fillColor(SafeAreaMapActivity.RED_50);
                    circleOptions.strokeColor(0xFFFF0000);
                }
                if( parentActivity.resizeData.getAreaType() == SafeAreaMapActivity.AreaType.ADD_S){
                    circleOptions.fillColor(SafeAreaMapActivity.YELLO_50);
                    circleOptions.strokeColor(0xFFFFFF00);
                }

                userInputCircle = googleMap.addCircle(circleOptions);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title( parentActivity.resizeData.getAreaName() +  "\n" + parentActivity.resizeData.getAreaAddr());

                userMarker = googleMap.addMarker(markerOptions);

            }
        }


        /**
         * Builds a marker image by inflating a layout, filling it with the person's photo, color
         * and caption, then rendering it to a bitmap.
         */
        public Bitmap createCustomMarker(Context context, FriendInfo marker) {
            final String path;

            if(marker.getProfileThumbnailImagePath() != null) {
                path = marker.getProfileThumbnailImagePath();
            } else {
                path = null;
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View customMarkerView = inflater.inflate(LayoutRes.googlemap_custom_marker, null);

            Drawable profileDrawable = null;
            // A null or empty thumbnail path skips the lookup, and a failed lookup also falls
            // through to the default profile image below.
            if(path != null && path.length() > 0) {
                profileDrawable = FriendAlarmMainActivity.getThumbnailResource(context, path, marker.getDeviceId());
            }

            if(profileDrawable == null) {
                profileDrawable = ContextCompat.getDrawable(context, DrawableRes.img_left_profile);
            }

            CircleImageView userImageView = ((CircleImageView) customMarkerView.findViewById(ViewIds.user_dp));
            userImageView.setBorderColor(marker.getMarkerColor());
            userImageView.setImageDrawable(profileDrawable);

            TextView userName = ((TextView) customMarkerView.findViewById(ViewIds.name));
            // Friends are captioned with nickname (or name when there is none) plus a relative
            // time. The last update time is used unless it is 0, in which case the registration
            // date is. Anyone else is captioned as "my position".
            if(marker.isFriend()) {
                String profileName = marker.getNickname() != null ? marker.getNickname() : marker.getName();

                long t = marker.getTime() == 0 ? marker.getRegDate() : marker.getTime();
                String time = AppHelper.getBeforeTime(context, t);
                
                userName.setText(profileName + "\n(" + time + ")");
            } else {
                userName.setText(getString(StringRes.main_my_position));
            }

            userName.bringToFront();

            ImageView markerPic = customMarkerView.findViewById(ViewIds.custom_marker_view);
            markerPic.setColorFilter(marker.getMarkerColor());

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width 52 is in raw pixels, not dp, because LayoutParams takes pixels.
            customMarkerView.setLayoutParams(new ViewGroup.LayoutParams(52, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Plain pixel counts carry no mode bits, so they act as UNSPECIFIED measure specs and
            // the view measures to its content. The bitmap is sized from those measured values,
            // not from the screen.
            customMarkerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            customMarkerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            customMarkerView.invalidate();

            if(markerBitmap != null) {
                markerBitmap.recycle();
            }

            // ARGB_8888 keeps the transparent areas around the marker shape.
            markerBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            markerCanvas = null;
            markerCanvas = new Canvas(markerBitmap);
            customMarkerView.draw(markerCanvas);

            return markerBitmap;
        }


        /**
         * Draws each area as a polygon plus a marker, records the markers by index, then hands the
         * same list to the activity for the bottom list and profile marker. Without a map it
         * returns before drawing or updating the list. An empty list skips the loop and still
         * updates the list.
         */
        public void drewSafeArea(ArrayList<SafeAreaListItemVo> list) {
            logger.debug(">>>>>>>>>>>>>>> drewSafeArea " + list.size());
            // Cleared first so keys from an earlier, longer list cannot point to stale markers.
            parentActivity.markerList.clear();

            for (int i = 0; i < list.size(); i++) {
                SafeAreaListItemVo vo = list.get(i);

                if (googleMap == null) {
                    return;
                }

                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.clickable(true);

                List<SafeAreaListItemVo.Coordinate> coordinates = new ArrayList<>();

                // Manual areas store only a center and radius, so GeoUtils turns them into a ring
                // of points to draw as a green polygon. Other types supply their own vertices and
                // are filled yellow for ADD_S, red otherwise.
                if (vo.getAreaType() == SafeAreaMapActivity.AreaType.ADD_MANUAL) {
                    coordinates.add(new SafeAreaListItemVo.Coordinate());
                    int radius = vo.getAreaRadius();
                    LatLng latLng = new LatLng(vo.getCenterLat(), vo.getCenterLon());
                    List<LatLng> path = GeoUtils.makeCircleOutside(latLng, radius);
                    polygonOptions.add(path.toArray(new LatLng[0]));
                    polygonOptions.fillColor(SafeAreaMapActivity.GREEN_50);
                    polygonOptions.strokeColor(0xFF00FF00);
                } else {
                    coordinates = vo.getCoordinates();
                    for (int k = 0; k < coordinates.size(); k++) {
                        SafeAreaListItemVo.Coordinate coordinate = coordinates.get(k);
                        LatLng latLng = new LatLng(coordinate.getLat(), coordinate.getLon());
                        polygonOptions.add(latLng);
                    }

                    if( vo.getAreaType() == SafeAreaMapActivity.AreaType.ADD_S){
                        polygonOptions.fillColor(SafeAreaMapActivity.YELLO_50);
                        polygonOptions.strokeColor(0xFFFFFF00);
                    } else {
                        polygonOptions.fillColor(SafeAreaMapActivity.RED_50);
                        polygonOptions.strokeColor(0xFFFF0000);
                    }
                }

                Polygon polygon = googleMap.addPolygon(polygonOptions);
                // The polygon is made non-clickable after it is added, so taps reach the map and
                // markers instead.
                polygon.setClickable(false);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title( vo.getAreaName() +  "\n" + vo.getAreaAddr());
                markerOptions.position(new LatLng(vo.getCenterLat(), vo.getCenterLon()));

                Marker googlemap_Marker = googleMap.addMarker(markerOptions);
                // Default marker hues are degrees on the color wheel: 0 is red for ADD_A, 60 is
                // yellow for ADD_S and 120 is green for the rest. These match the polygon fill
                // colors.
                if (vo.getAreaType() == SafeAreaMapActivity.AreaType.ADD_A) {
                    googlemap_Marker.setIcon(BitmapDescriptorFactory.defaultMarker(0));
                } else if (vo.getAreaType() == SafeAreaMapActivity.AreaType.ADD_S) {
                    googlemap_Marker.setIcon(BitmapDescriptorFactory.defaultMarker(60));
                } else {
                    googlemap_Marker.setIcon(BitmapDescriptorFactory.defaultMarker(120));
                }

                // Key i is the same index the adapter later binds as its row position.
                parentActivity.markerList.put(i, googlemap_Marker);

            }

            parentActivity.setAdapterAndDrawFriendMarker(list);
        }

        /**
         * Ignores the call until the map exists or when there is no target, so it is safe to call
         * from row clicks before loading finishes.
         */
        public void modeCameraPostion(LatLng position) {
            if (googleMap == null || position == null) {
                return;
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            fragmentView = inflater.inflate(LayoutRes.fragment_googlemap_default, container, false);
            ((SupportMapFragment)getChildFragmentManager().findFragmentById(ViewIds.map)).getMapAsync(this);
            logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> onCreateView  SafeAreaGoogleFragment ");
            return fragmentView;
        }

        /**
         * Every drawing path starts here: it stores the map, sets up the UI, moves the camera,
         * draws the edited area, and only then starts the download that leads to drewSafeArea.
         */
        @Override
        public void onMapReady(@NonNull GoogleMap googleMap) {
            this.googleMap = googleMap;

            // 지도 툴바
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            googleMap.setInfoWindowAdapter(MapHelper.createDefaultInfoWindowAdapter(parentActivity));

            // 현재 위치 버튼 표시 및 동작
            googleMap.setMyLocationEnabled(true);

            // Priority example: with resizeData set, the camera goes to that area's center even if
            // the intent gave a position. With neither, modeCameraPostion ignores the null target
            // and the camera stays where it is.
            if (parentActivity.resizeData != null) {
                modeCameraPostion(new LatLng(parentActivity.resizeData.getCenterLat(), parentActivity.resizeData.getCenterLon()));
            } else {
                modeCameraPostion(parentActivity.myPostion);
            }

            logger.debug(">>>>>>>>>>>>>>>> onMapReady");
            drawUserInputArea();
            parentActivity.requestSafeAreaByFriend();
        }

        @Override
        public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus status) {

        }

    }

    /**
     * Asks the server for the shown person's areas, authenticated with the receiver token
     * parameters. The response is delivered on the UI thread because the handlers touch views and
     * the map.
     */
    private void requestSafeAreaByFriend() {
        new HttpRequest()
            .setUrl(app.getConfig().getHttpUrl(activity,"/device/receiver/safe/zone/list.do"))
            .setMethod(HttpRequestOptions.HttpMethod.GET)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameter("targetDeviceId", myData.getDeviceId())
            .addParameterMap(DeviceSession.getReceiverTokenParameterMap(activity))
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, Object response) {
                    try {
                        if (progressView != null) {
                            progressView.show();
                        }

                        // The body is expected as {"result": ..., "extras": {"list": [...]}}. Each
                        // list entry is turned into a SafeAreaListItemVo by Gson, and the order is
                        // kept.
                        JsonObject rp = (JsonObject) response;
                        String result = rp.get("result").getAsString();

                        if (result.equals("success")) {
                            JsonObject extra = rp.getAsJsonObject("extras");
                            JsonArray extraslist = extra.getAsJsonArray("list");

                            ArrayList<SafeAreaListItemVo> list = new ArrayList<>();

                            for (int i = 0; i < extraslist.size(); i++) {
                                JsonObject data = (JsonObject) extraslist.get(i);
                                SafeAreaListItemVo vo = gson.fromJson(data.toString(), SafeAreaListItemVo.class);
                                list.add(vo);
                            }

                            safeAreaGoogleFragment.drewSafeArea(list);
                        } else {
                            // A result other than "success" or "denied" shows nothing and only
                            // hides the loader.
                            if(result.equals("denied")) {
                                DialogUtils.showDialog(SafeAreaViewerActivity.this.activity, "목록 다운이 거부되었습니다");
                            }
                        }

                        if (progressView != null) {
                            progressView.hide();
                        }
                    } catch (Exception e) {
                        log.error("", e);
                        onFailure(request);
                    }
                }

                @Override
                public void onFailure(HttpRequest request) {
                    if (progressView != null) {
                        progressView.hide();
                    }
                    DialogUtils.showDialog(SafeAreaViewerActivity.this.activity, "보호구역 목록을 가져올수 없습니다.");
                }
            }).execute(activity);
    }


    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void begin() {
    }

    /**
     * Prepares the screen from the intent: the theme when a target is configured, portrait lock,
     * the loading dialog, the person's record and the optional start position.
     */
    @Override
    protected void create() {
        if(app.getConfig().getTarget() != null){
            setTheme(StyleIds.AppTheme);
            ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutRes.activity_safe_area_resize);

        activity = this;

        progressView = new LoadingDialog(activity);
        progressView.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.fragment_loading_progress_background));

        deviceId = getIntent().getStringExtra("deviceId");
        receiverId = getIntent().getStringExtra("receiverId");
        receiverName = getIntent().getStringExtra("receiverName");
        String lon = getIntent().getStringExtra("lon");
        String lat = getIntent().getStringExtra("lat");

        myData = new FriendInfo();
        myData.setReceiverId(receiverId);
        myData.setName(receiverName);
        // The object built from receiverId and name is passed to the database lookup, and whatever
        // the lookup returns replaces it. Its device id then drives the server request.
        myData = EmergencyDatabaseDao.getDBUserDeviceId(activity, myData);

        log.debug(">>>>>>>>>>>>>> SafeAreaViewerActivity show Viewer  receiverId : " + receiverId + ", receiverName : " + receiverName + ", Lat: " + lat + ", lon:" + lon + ", myData: " + myData.toString());

        if (!TextUtils.isEmpty(lon) || !TextUtils.isEmpty(lat)) {
            myPostion = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        }

        // Starts with an empty list so the RecyclerView has an adapter before any data arrives.
        adapter = new SafeAreaListAdapter(this, new ArrayList<SafeAreaListItemVo>());
        recyclerView = (RecyclerView) findViewById(ViewIds.polygon_bottom_list);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called after the areas are drawn. It shows the list only when it has items, then adds the
     * person's profile marker at myPostion.
     */
    public void setAdapterAndDrawFriendMarker(ArrayList<SafeAreaListItemVo> list) {
        adapter.setList(list);
        recyclerView.setAdapter(adapter);
        if(list.isEmpty()){
            recyclerView.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Renders the custom marker for myData through the fragment, which keeps the bitmap.
        Bitmap b = safeAreaGoogleFragment.createCustomMarker(this, myData);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(myPostion).icon(BitmapDescriptorFactory.fromBitmap(b));
        safeAreaGoogleFragment.googleMap.addMarker(markerOptions);
    }


    @Override
    public void destroy() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * Home closes the screen. The method returns true for every item, so no other handler sees
     * menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            }

        return true;
    }


    @Override
    protected void pause() {

    }

    /**
     * Registers the base activity's private receiver with a filter that names no actions.
     */
    @Override
    protected void register() {
        IntentFilter filter = new IntentFilter();
        registerPrivateBroadcastReceiver(filter);
    }

    @Override
    protected void resume() {

    }

    /**
     * Sets up the action bar, creates the map fragment and shows it only when the default map type
     * is Google Map. It also shows the list area while hiding the radius and button areas.
     */
    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        safeAreaGoogleFragment = new SafeAreaGoogleFragment(activity);

        getSupportFragmentManager().findFragmentById(ViewIds.mainFrame);

        // For any other map type the fragment is created but never added, so onMapReady never runs
        // and no areas are requested.
        if (defaultMapType == MapType.GoogleMap) {
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.mainFrame, safeAreaGoogleFragment, TAG_GOOGLE_MAP_FRAGMENT)
                    .commit();

        }

        // The radius slider and buttons stay hidden because nothing can be resized or saved here,
        // and only the area list is shown.
        radiusLayout = (LinearLayout) findViewById(ViewIds.radius_layout);
        radiusLayout.setVisibility(View.GONE);
        LinearLayout list_Layout = (LinearLayout) findViewById(ViewIds.list_Layout);
        list_Layout.setVisibility(View.VISIBLE);
        LinearLayout btns_Layout = (LinearLayout) findViewById(ViewIds.btns_layout);
        btns_Layout.setVisibility(View.GONE);
    }
}
