/*
 * Lets the user either resize the circle of one existing safe area or view all safe areas stored
 * for one receiver on a Google map. Which mode runs is decided in create() from the launch intent:
 * a serialized item in "data" selects resize mode, otherwise the receiver extras select viewer
 * mode. updateUi() then attaches the nested map fragment and wires the seek bar and buttons. In
 * viewer mode it also starts the zone download, whose callback hands the parsed list to the
 * fragment for drawing and then back to the activity for the bottom list and the receiver's
 * marker. In resize mode the seek bar drives the fragment's circle, and Save returns the edited
 * item to the caller as the activity result.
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
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.safearea.SafeAreaMapActivity.AreaType;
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
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;

import app.util.AppHelper;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.MapHelper;

/**
 * Holds the state shared by both modes; the nested map fragment reads resizeData, userInputRaduis,
 * myPostion and markerList directly from this instance.
 */
public class SafeAreaResizeActivity extends BaseActivity implements
                                                         View.OnClickListener {

    /**
     * Self-reference assigned in create(); the inner adapter, listeners and HTTP callback use it
     * as their Context.
     */
    public  SafeAreaResizeActivity activity;

    private LoadingDialog progressView;

    private String              deviceId;
    private SafeAreaGoogleFragment safeAreaGoogleFragment;
    private TextView            radiusLabel;
    private LinearLayout radiusLayout;
    private TextView            radiusSize;
    private RecyclerView        recyclerView;
    private String              OriVersion;
    private final ArrayList<SafeAreaListItemVo> dbList  = new ArrayList<>();
    private FriendInfo          myData;
    private LatLng              myPostion;
    private AppCompatSeekBar radiusSeekBar;

    /**
     * Non-null only in resize mode; every later branch between the two modes tests this field.
     */
    private SafeAreaListItemVo resizeData;

    private final Gson gson;


    /**
     * Viewer-mode extras; receiverId also selects which entry of the downloaded zone list is
     * drawn.
     */
    private String receiverId;
    private String receiverName;

    /**
     * Gson is built here because the field is final; it parses both the incoming "data" extra and
     * each downloaded list entry.
     */
    public SafeAreaResizeActivity() {
        super();

        gson              = new Gson();

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void begin() {

    }

    @Override
    protected void create() {
        // The theme and the action bar colour change only when the app config reports a target.
        if (app.getConfig().getTarget() != null) {
            setTheme(StyleIds.AppTheme);
            ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutRes.activity_safe_area_resize);

        activity                         = this;

        progressView = new LoadingDialog(activity);
        progressView.setBackgroundColor(ContextCompat.getColor(activity,ColorRes.fragment_loading_progress_background));

        // radius and areaId are read only for the debug log below; the working radius comes from
        // the parsed item instead.
        int radius = getIntent().getIntExtra("radius",0);
        String areaId = getIntent().getStringExtra("areaId");
        deviceId = getIntent().getStringExtra("deviceId");

        String jsonString = getIntent().getStringExtra("data");

        // "data" carries the item's toString() output; dropping the class prefix leaves parseable JSON
        if (!TextUtils.isEmpty(jsonString) && jsonString.contains("SafeAreaListItemVo")){
            // Only the literal "SafeAreaListItemVo{" prefix is rewritten to "{", so the rest of
            // the string must already be JSON that Gson can map onto the item's fields.
            String param = jsonString.replace("SafeAreaListItemVo{", "{");

            resizeData = gson.fromJson(param, SafeAreaListItemVo.class);
            // Row index in the caller's list, defaulting to 0; it is returned unchanged in the
            // result on Save.
            listPosition = getIntent().getIntExtra("position",0);

            log.debug(">>>>>>>>>>>>>> SafeAreaResizeActivity  deviceId : " + deviceId + ". radius: "+ radius +", areaId : " + areaId + ", item " + param);

        }
        else {

            // Viewer mode: identifies whose zones to fetch and where to place that person's
            // marker.
            receiverId = getIntent().getStringExtra("receiverId");
            receiverName = getIntent().getStringExtra("receiverName");
            String lon = getIntent().getStringExtra("lon");
            String lat = getIntent().getStringExtra("lat");

            myData = new FriendInfo();
            myData.setReceiverId(receiverId);
            myData.setName(receiverName);
            // The locally built FriendInfo is replaced by the object the DAO returns for this
            // receiver, and that returned object later supplies the marker's photo, colour and
            // label.
            myData = EmergencyDatabaseDao.getDBUserDeviceId(activity, myData);

            log.debug(">>>>>>>>>>>>>> SafeAreaResizeActivity show Viewer " +" receiverId : " + receiverId +", receiverName : " + receiverName +", Lat: "+ lat  +", lon:" + lon +", myData: " + myData.toString());

            // Both strings go through Double.valueOf, so a position is built only from coordinate
            // extras that parse; if both are empty, myPostion stays null and the map keeps its
            // default camera.
            if (!TextUtils.isEmpty(lon) || !TextUtils.isEmpty(lat)) {
                myPostion = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
            }

            log.debug(">>>>>>>>>>>>>>>>>>>>>> myPostion : " +myPostion);


            // The adapter starts with an empty list; setAdapterAndDrawFriendMarker swaps in the
            // downloaded list later.
            adapter = new SafeAreaAdapter(activity, new ArrayList<SafeAreaListItemVo>());
            recyclerView = (RecyclerView) findViewById(ViewIds.polygon_bottom_list);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message message) {

    }

    /**
     * Save does anything only in resize mode; in viewer mode the button row is hidden and
     * resizeData is null.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.search_done) {

        } else if (v.getId() == ViewIds.safe_area_save) {
            // The saved radius is read back from the map circle, not from userInputRaduis, so it
            // is always the value last applied by setCircleRadius. The result string uses the same
            // toString format that create() parses.
            if (resizeData != null &&safeAreaGoogleFragment.userInputCircle.getRadius() > 0){
                resizeData.setAreaRadius((float)safeAreaGoogleFragment.userInputCircle.getRadius());

                Intent intent = new Intent(activity, SafeAreaListActivity.class);
                intent.putExtra("data", resizeData.toString());
                intent.putExtra("position", listPosition);
                SafeAreaResizeActivity.this.setResult(RESULT_OK, intent);
                finish();
            }else if (resizeData != null &&safeAreaGoogleFragment.userInputCircle.getRadius() == 0){
                DialogUtils.showDialog(activity, "반경설정이 잘못되었습니다. 다시 설정해주세요");
            }

        } else if (v.getId() == ViewIds.safe_area_cancel) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item is reported as handled, and only the home/up item closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }


    @Override
    protected void pause() {

    }

    @Override
    protected void register() {

        // The filter is created with no actions, and handleBroadcastMessage is empty, so no
        // broadcast reaches any code here.
        this.registerPrivateBroadcastReceiver(new IntentFilter());
    }

    @Override
    protected void resume() {

    }


    /**
     * Called by the map fragment at the end of drewSafeArea, after the zone polygons and markers
     * exist, so the row clicks can find their markers by index.
     */
    public void setAdapterAndDrawFriendMarker(ArrayList<SafeAreaListItemVo> list) {

        // setList keeps the passed list object rather than copying it, and it notifies the adapter
        // itself.
        adapter.setList(list);

        recyclerView.setAdapter(adapter);

        // An empty download hides the list entirely rather than showing a no-data row.
        if (list.isEmpty()) {
            recyclerView.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.VISIBLE);

        }

        // Needs myData from create() and a ready map; the receiver's marker is added at myPostion
        // on top of the zone overlays.
        Bitmap bitmapFriend = safeAreaGoogleFragment.createCustomMarker(activity, myData);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(myPostion).icon(BitmapDescriptorFactory.fromBitmap(bitmapFriend));

        safeAreaGoogleFragment.googleMap.addMarker(markerOptions);

    }


    /**
     * Runs after create(), so resizeData or receiverId is already set when the mode is chosen
     * below.
     */
    @Override
    protected void updateUi() {

        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The activity is passed into the constructor here; onAttach only fills it in when the
        // fragment was recreated through the no-argument constructor.
        safeAreaGoogleFragment = new SafeAreaGoogleFragment(activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.findFragmentById(ViewIds.mainFrame);

        // The fragment is attached only for the Google map type; otherwise onMapReady never runs
        // and no overlay is drawn.
        if (defaultMapType == BaseActivity.MapType.GoogleMap) {
            fragmentManager.beginTransaction().replace(ViewIds.mainFrame, safeAreaGoogleFragment, TAG_GOOGLE_MAP_FRAGMENT).commit();
        }

        radiusLayout = (LinearLayout) findViewById(ViewIds.radius_layout);
        // Hidden by default and shown again only in resize mode further down.
        radiusLayout.setVisibility(View.GONE);

         radiusLabel =(TextView)findViewById(ViewIds.radius_label);
         radiusSize = (TextView)findViewById(ViewIds.radius_size);

         radiusSeekBar = (AppCompatSeekBar) findViewById(ViewIds.safe_area_circle_radius);

        // Each step of the seek bar is 10 metres: progress 7 gives a 70 m circle and the label
        // "70M".
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                userInputRaduis = progress * 10;

                // Before the map is ready the circle does not exist yet, so this call does
                // nothing; the stored userInputRaduis is used when refreshOverlays first draws the
                // circle.
                safeAreaGoogleFragment.setCircleRadius(userInputRaduis);
                radiusSize.setText(userInputRaduis+"M");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

         LinearLayout listLayout = (LinearLayout)findViewById(ViewIds.list_Layout);
        LinearLayout layout = (LinearLayout)findViewById(ViewIds.btns_layout);

        Button btnSave = (Button) findViewById(ViewIds.safe_area_save);
        btnSave.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(ViewIds.safe_area_cancel);
        btnCancel.setOnClickListener(this);

        // In resize mode the radius controls and the Save/Cancel row are shown and the zone list
        // is hidden; in viewer mode the buttons are hidden and the download starts.
        if (resizeData != null){

            // Integer division rounds down to a 10 m step: a stored radius of 125 gives progress
            // 12, so the listener sets userInputRaduis to 120 and the circle starts at 120 m. A
            // stored 0 leaves the progress unchanged, so the listener does not fire and the radius
            // stays 0.
            int p = resizeData.getAreaRadius()/10;
            radiusSeekBar.setProgress(p);
            radiusLayout.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }else {
            // The download result is drawn only if onMapReady has already stored the map;
            // drewSafeArea returns early otherwise.
            layout.setVisibility(View.GONE);
            requestDownloadSafeAreaMy(receiverId);
        }
    }


    private final String TAG_GOOGLE_MAP_FRAGMENT = "google_map_fragment";
    /**
     * Set from the "position" extra in resize mode and echoed back in the Save result.
     */
    private int listPosition = 0;

    public ArrayList<SafeAreaListItemVo> selectedItemd = new ArrayList<>();

    public LinkedHashMap<Integer, Polygon> polygonList = new LinkedHashMap<>();
    /**
     * Keyed by the index of each zone in the list passed to drewSafeArea, which matches the
     * adapter position, so a row click can open the marker's info window.
     */
    public LinkedHashMap<Integer, Marker> markerList = new LinkedHashMap<>();

    /**
     * Bottom list of zones shown in viewer mode; each row shows index, name, use state and a type
     * badge, and clicking a row moves the camera to that zone.
     */
    public class SafeAreaAdapter extends RecyclerView.Adapter<SafeAreaViewHolder> {

        public ArrayList<SafeAreaListItemVo> mList = new ArrayList<>();
        private final SafeAreaResizeActivity activity;

        public SafeAreaAdapter(SafeAreaResizeActivity context) {

            activity = context;
        }

        public SafeAreaAdapter(SafeAreaResizeActivity context, ArrayList<SafeAreaListItemVo> list) {


            activity = context;
            this.mList = list;
        }


        @Override
        public int getItemCount() {

            return mList.size();
        }

        public void clear() {

            mList.clear();
            notifyDataSetChanged();

        }

        /**
         * The adapter keeps the passed list object itself, so later changes to it by the caller
         * show up after the next notify.
         */
        public void setList(ArrayList<SafeAreaListItemVo> list) {

            this.mList = list;
            notifyDataSetChanged();

        }

        @NonNull
        @Override
        public SafeAreaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_safemap_bottom_list, viewGroup, false);

            return new SafeAreaViewHolder(view);
        }


        /**
         * getItemCount returns mList.size(), so with an empty list no row is bound at all.
         */
        @Override
        public void onBindViewHolder(@NonNull SafeAreaViewHolder holder, int position) {

            if (mList.size() == 0) {


                holder.itemNoData.setVisibility(View.VISIBLE);

                holder.textView.setVisibility(View.GONE);
                holder.itemType.setVisibility(View.GONE);

            } else {

                // Numbering is 1-based for display: position 0 shows "1".
                final SafeAreaListItemVo item  = mList.get(position);
                holder.itemCount.setText(String.valueOf(position + 1));
                holder.textView.setText(item.getAreaName());

                // The selected state mirrors whether the area is in use, which the row background
                // can reflect.
                holder.textView.setSelected(item.getAreaUse());

                holder.textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures this row's item and position, so it targets the
                        // zone bound here.
                        final LatLng target  = new LatLng(item.getCenterLat(), item.getCenterLon());
                        safeAreaGoogleFragment.modeCameraPostion(target);

                        // Relies on drewSafeArea having put a marker under the same index; the
                        // marker title holds the area name and address.
                        markerList.get(position).showInfoWindow();
                    }
                });
                // Badge text and background follow the area type: manual, ADD_A, and every other
                // type falling through to the last style.
                if (item.getAreaType() == AreaType.ADD_MANUAL) {
                    holder.itemType.setBackgroundResource(DrawableRes.safe_area_list_item_manual_bg);
                    holder.itemType.setText("직접");
                } else if (item.getAreaType() == AreaType.ADD_A) {
                    holder.itemType.setBackgroundResource(DrawableRes.safe_area_list_item_fc_child_bg);
                    holder.itemType.setText("사고구역");

                } else {
                    holder.itemType.setBackgroundResource(DrawableRes.safe_area_list_item_sc_child_bg);
                    holder.itemType.setText("스쿨존");

                }
            }

        }
    }

    /**
     * Caches the four text views of one list row so binding does not look them up again.
     */
    public class SafeAreaViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public TextView itemNoData;
        public TextView itemType;
        public TextView itemCount;

        public SafeAreaViewHolder(@NonNull View itemView) {
            super(itemView);

            textView    = (TextView) itemView.findViewById(ViewIds.state_tx);
            itemType    = (TextView) itemView.findViewById(ViewIds.item_type);
            itemNoData  = (TextView) itemView.findViewById(ViewIds.item_no_data);
            itemCount   = (TextView) itemView.findViewById(ViewIds.item_count);

        }
    }

    /**
     * Hosts the Google map for both modes: in resize mode it draws one editable circle with a
     * centre marker, and in viewer mode it draws each downloaded zone as a polygon with a marker.
     * Nothing is drawn before onMapReady stores the map.
     */
    public static class SafeAreaGoogleFragment extends BaseUserFragment implements  OnMapReadyCallback {

        private SafeAreaResizeActivity activity;
        /**
         * Camera zoom used by every camera move in this fragment.
         */
        private final int                    zoomLevel = 14;
        private final ArrayList              markers   = new ArrayList();
        private       View                   mapView;
        private       GoogleMap              googleMap;
        /**
         * Created in refreshOverlays and resized by setCircleRadius; Save reads its radius as the
         * value to store.
         */
        public Circle userInputCircle;
        private       Marker                 centerMarker;
        /**
         * The bitmap last returned by createCustomMarker; it is kept so the next call can recycle
         * it.
         */
        private       Bitmap                 markerBitmap = null;
        private       Canvas                 markerCanvas = null;

        public SafeAreaGoogleFragment() {
        }

        public SafeAreaGoogleFragment(SafeAreaResizeActivity activity) {

            this.activity = activity;
        }

        /**
         * After a fragment is recreated through the no-argument constructor, the host context is
         * the only source of the activity reference.
         */
        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (activity == null) {
                activity = (SafeAreaResizeActivity) context;
            }
        }

        /**
         * Clears the circle and centre marker from an earlier draw before redrawing, so repeated
         * calls do not stack overlays. Only resize mode draws anything.
         */
        private void refreshOverlays() {

            if (userInputCircle != null) {
                userInputCircle.remove();
            }
            if (centerMarker != null) {
                centerMarker.remove();
            }
            for (Object object : markers) {
                Marker marker = (Marker) object;
                marker.remove();
            }


            // Centre, colour and name all come from the item being resized.
            if (activity.resizeData != null ){

                final LatLng target = new LatLng(activity.resizeData.getCenterLat(), activity.resizeData.getCenterLon());

                CircleOptions circleOptions = new CircleOptions();

                // Fill and stroke follow the area type; a type matching none of the three checks
                // keeps the default circle colours.
                if (activity.resizeData.getAreaType() == AreaType.ADD_MANUAL) {
                    circleOptions.fillColor(SafeAreaMapActivity.GREEN_50);
                    circleOptions.strokeColor(Color.GREEN);
                }
                if (activity.resizeData.getAreaType() == AreaType.ADD_A) {
                    circleOptions.fillColor(SafeAreaMapActivity.RED_50);
                    circleOptions.strokeColor(Color.RED);
                }
                if (activity.resizeData.getAreaType() == AreaType.ADD_S) {
                    circleOptions.fillColor(SafeAreaMapActivity.YELLO_50);
                    circleOptions.strokeColor(Color.YELLOW);
                }

                // The radius comes from the seek bar value, e.g. 120 for a stored 125, rather than
                // directly from the stored radius.
                circleOptions.center(target).radius( activity.userInputRaduis);

                userInputCircle = googleMap.addCircle(circleOptions);


                // The title puts name and address on two lines for the info window adapter set in
                // onMapReady.
                centerMarker = googleMap.addMarker(new MarkerOptions()
                    .position(target)
                    .title(activity.resizeData.getAreaName()+"\n"+ activity.resizeData.getAreaAddr()));

            }

        }

        /**
         * Renders the marker layout for a person into a bitmap. The photo is the cached thumbnail
         * when a path exists, else a default image, tinted with the person's marker colour. Each
         * call recycles the bitmap returned by the previous call, so a caller must finish using a
         * result before calling again.
         */
        public Bitmap createCustomMarker(Context context, FriendInfo friend) {

            String url = null;

            if (friend.getProfileThumbnailImagePath() != null) {
                url = friend.getProfileThumbnailImagePath();
            }

            LayoutInflater       inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View                 marker    = inflater.inflate(LayoutRes.googlemap_custom_marker, null);
            CircleImageView      user_dp   = (CircleImageView) marker.findViewById(ViewIds.user_dp);
            TextView             name      = marker.findViewById(ViewIds.name);
            ViewGroup.LayoutParams  param     = new ViewGroup.LayoutParams(52, ViewGroup.LayoutParams.WRAP_CONTENT);
            DisplayMetrics          dm        = new DisplayMetrics();
            Drawable                drawable  = null;

            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);

            ImageView marker_view = (ImageView) marker.findViewById(ViewIds.custom_marker_view);
            marker_view.setColorFilter(friend.getMarkerColor());

            // Both a null and an empty path skip the lookup; a failed lookup also ends with the
            // default image below.
            if (url != null && url.length() > 0) {

                drawable = FriendAlarmMainActivity.getThumbnailResource(context, url, friend.getDeviceId());

            }

            // Falls back to the default profile image when no thumbnail path exists or when the
            // lookup returned nothing.
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(context, DrawableRes.img_left_profile);
            }

            user_dp.setBorderColor(friend.getMarkerColor());
            user_dp.setImageDrawable(drawable);

            // Friends get a nickname, or the name when no nickname is set, plus a relative time. A
            // time of 0 falls back to the registration date. Anyone else gets the "my position"
            // label.
            if (friend.isFriend()) {
                final String nickname = friend.getNickname() == null ? friend.getName() : friend.getNickname();
                final String time  = AppHelper.getBeforeTime(context, friend.getTime() == 0 ? friend.getRegDate() : friend.getTime());

                name.setText(nickname + "\n(" + time+ ")");
            } else {
                name.setText(getString(StringRes.main_my_position));
            }

            name.bringToFront();

            // The view is measured and laid out against the full display size, since an inflated
            // view with no parent has no size to draw into.
            marker.setLayoutParams(param);
            marker.measure(dm.widthPixels, dm.heightPixels);
            marker.layout(0, 0, dm.widthPixels, dm.heightPixels);
            marker.invalidate();

            if (markerBitmap != null) {
                markerBitmap.recycle();
            }

            // The bitmap takes the measured size of the view, so the marker image matches the
            // inflated layout.
            markerBitmap = Bitmap.createBitmap(marker.getMeasuredWidth(),
                marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            markerCanvas = null;
            markerCanvas = new Canvas(markerBitmap);
            marker.draw(markerCanvas);

            return markerBitmap;
        }

        /**
         * Draws one polygon and one marker per zone, records each marker under its list index, and
         * then fills the bottom list. Manual zones become a polygon built from centre and radius;
         * other zones use their stored coordinates.
         */
        public void drewSafeArea(ArrayList<SafeAreaListItemVo> mList) {
            logger.debug(">>>>>>>>>>>>>>> drewSafeArea " + mList.size());
            activity.markerList.clear();

            for (int i = 0; i < mList.size(); i++) {

                SafeAreaListItemVo vo = mList.get(i);

                // Without a ready map the method returns before the list is bound or the receiver
                // marker is drawn; with an empty list the loop is skipped and the list is still
                // bound.
                if (googleMap == null) {
                    return;
                }

                PolygonOptions options = new PolygonOptions();
                options.clickable(true);
                List<SafeAreaListItemVo.Coordinate> coordinateList = new ArrayList<>();

                // Manual zones are green; ADD_S zones are yellow, and any other type is red.
                if (vo.getAreaType() == AreaType.ADD_MANUAL) {

                    coordinateList.add(new SafeAreaListItemVo.Coordinate());

                    final LatLng target = new LatLng(vo.getCenterLat(), vo.getCenterLon());
                    final int radius = vo.getAreaRadius();

                    // The circle outline is built by GeoUtils.makeCircleOutside from the centre
                    // and the radius in metres.
                    options.add(GeoUtils.makeCircleOutside(target, radius).toArray(new LatLng[]{}));

                    options.fillColor(SafeAreaMapActivity.GREEN_50);
                    options.strokeColor(Color.GREEN);

                } else {

                    // Each stored coordinate becomes a polygon vertex in list order.
                    coordinateList = vo.getCoordinates();

                    for (int j = 0; j < coordinateList.size(); j++) {

                        final SafeAreaListItemVo.Coordinate item = coordinateList.get(j);

                        options.add(new LatLng(item.getLat(), item.getLon()));
                    }

                    if (vo.getAreaType() == AreaType.ADD_S) {
                        options.fillColor(SafeAreaMapActivity.YELLO_50);
                        options.strokeColor(Color.YELLOW);
                    } else {
                        options.fillColor(SafeAreaMapActivity.RED_50);
                        options.strokeColor(Color.RED);
                    }

                }

                // The polygon is made non-clickable after it is added, so this setting overrides
                // the clickable(true) option set above.
                Polygon polygon = googleMap.addPolygon(options);
                polygon.setClickable(false);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(vo.getAreaName()+"\n"+vo.getAreaAddr())
                    .position( new LatLng(vo.getCenterLat(), vo.getCenterLon()));
                Marker marker = googleMap.addMarker(markerOptions);

                // The index i matches the adapter position of the same item, which the row click
                // relies on.
                activity.markerList.put(i, marker);


            }

            // Called only after every zone is drawn, so each row's marker exists when the list
            // becomes clickable.
            activity.setAdapterAndDrawFriendMarker(mList);
        }

        /**
         * Ignores calls before the map is ready or without a target, e.g. a viewer-mode start
         * whose lat/lon extras were both empty.
         */
        public void modeCameraPostion(final LatLng target) {

            if (googleMap == null || target == null) {
                return;
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
        }

        @Override
        public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus don) {

        }

        /**
         * The map is requested from the SupportMapFragment nested in the inflated layout;
         * onMapReady runs once it is available.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            mapView = inflater.inflate(LayoutRes.fragment_googlemap_default, container, false);
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map)).getMapAsync(this);

            logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> onCreateView  SafeAreaGoogleFragment ");

            return mapView;
        }

        /**
         * Stores the map, so later draws work, centres the camera for the current mode and draws
         * the resize circle if there is one.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onMapReady(@NonNull GoogleMap googleMap) {

            this.googleMap = googleMap;
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setInfoWindowAdapter(MapHelper.createDefaultInfoWindowAdapter(activity));


            // The my-location layer requires location permission to have been granted; the lint
            // check is suppressed here.
            googleMap.setMyLocationEnabled(true);


            // Resize mode centres on the area; viewer mode centres on the receiver position, which
            // may be null and then leaves the camera unmoved.
            if (activity.resizeData != null ){
                final LatLng target = new LatLng(activity.resizeData.getCenterLat(), activity.resizeData.getCenterLon());

                modeCameraPostion(target);
            }else {
                modeCameraPostion(activity.myPostion);
            }


            logger.debug(">>>>>>>>>>>>>>>> onMapReady");

            // Runs after the seek bar was set in updateUi, so userInputRaduis already holds the
            // starting radius.
            refreshOverlays();
        }


        /**
         * Has no effect until refreshOverlays has created the circle.
         */
        public void setCircleRadius(int radius){
            if (userInputCircle != null){
                userInputCircle.setRadius(radius);

            }
        }

    }

    private SafeAreaResizeActivity.SafeAreaAdapter adapter;

    /**
     * Circle radius in metres, always a multiple of 10 because it is set only from seek bar
     * progress × 10.
     */
    private int userInputRaduis;


    /**
     * Fetches the user's safe-zone list from the server and draws only the entry whose receiverId
     * matches. Callbacks run on the UI thread, so the map and list can be updated directly.
     */
    private void requestDownloadSafeAreaMy(final String receiverId) {


        final HttpRequest httpRequest = new HttpRequest();


        // The endpoint is resolved through the app config, and the request carries the user token
        // parameters from DeviceSession.
        httpRequest.setUrl(app.getConfig().getHttpUrl(activity, "/device/user/safe/zone/list.do"))
                   .setMethod(HttpMethod.GET)
                   .setResponseBody(ResponseType.GSON)
                   .setUseUiThread(true)
                   .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                   .setListener(new HttpResponseListener() {
                       @Override
                       public void onFailure(HttpRequest request) {

                       }

                       @Override
                       public void onSuccess(HttpRequest request, Object response) {

                           // The loading dialog is shown on entering the success handler and
                           // hidden only once a matching receiver's list has been parsed.
                           try {


                               if (progressView != null){
                                   progressView.show();
                               }

                               final JsonObject result   = (JsonObject) response;
                               final String     resultStr = result.get("result").getAsString();

                               // Expected shape: result "success", with extras.datas as an array
                               // of objects, each holding receiverId and list.
                               if (resultStr.equals("success")) {
                                   final JsonArray list      = result.getAsJsonObject("extras").getAsJsonArray("datas");

                                   for (int i =0; i<list.size();i++){

                                       final JsonObject item = (JsonObject) list.get(i);

                                       // getAsString on a missing receiverId throws; the catch
                                       // below logs it and calls onFailure.
                                       if (item.get("receiverId").getAsString().equals(receiverId)){

                                           final JsonArray listArray      = item.getAsJsonArray("list");
                                           final ArrayList<SafeAreaListItemVo> list1 = new ArrayList<>();

                                           for (int j = 0;j<listArray.size();j++){

                                               final JsonObject listItem = (JsonObject) listArray.get(j);

                                               // Each entry is converted back to a JSON string and
                                               // mapped by Gson onto the item class.
                                               final SafeAreaListItemVo vo = gson.fromJson(listItem.toString(), SafeAreaListItemVo.class);

                                               list1.add(vo);

                                           }

                                           // Hidden before drawing, so the dialog is not left over
                                           // the map while the overlays are added.
                                           if (progressView != null){
                                               progressView.hide();
                                           }

                                           // If several entries match receiverId, each one is
                                           // drawn in turn and the marker index map is rebuilt
                                           // each time.
                                           safeAreaGoogleFragment.drewSafeArea(list1);

                                       }
                                   }

                               }

                           } catch (final Exception e) {

                               // Any parse or cast error ends in onFailure, whose body is empty,
                               // so nothing is drawn.
                               log.error("", e);

                               onFailure(request);

                           }

                       }
                   }).execute(activity);
    }
}
