/*
 * Runs a safe-return or share-location session for the signed-in user, drawing it on either a
 * Google or a Naver map fragment according to BaseActivity.defaultMapType. The chosen map fragment
 * calls init() from its onMapReady, which starts LocationTracker; each fix flows through
 * OnLocationTrackerChanged into the shared currentLocation and the map markers. requestStart
 * checks friends, destination distance and the MQTT link, fetches the receiver list over HTTP and
 * then calls startTrackingSession. The session sends a start message (type 1), then periodic
 * type-2 messages from TrackingHandler's retry loop, and ends with stop (3) or arrival (4). Each
 * message is reverse-geocoded and handed to the service by local broadcast.
 */
package com.lanravex.android.emergency.activity.friendalarm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AnimIds;
import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;
import app.util.ActivityUtils;
import app.util.AppHelper;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.DistanceFormatter;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.AppHelper.FlagStore.Flag;
import app.util.PrefUtils;
import app.util.UuidUtils;
import app.util.WakeLockUtils;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.SearchPlaceDaumActivity;
import com.lanravex.android.emergency.activity.StartUpActivity;
import com.lanravex.android.emergency.activity.user.BaseUserFragment;
import com.lanravex.android.emergency.activity.user.UserDestinationAddActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationAddNaverMapActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationFragment;
import com.lanravex.android.emergency.activity.user.UserDestinationListDialogFragment;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainMapActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.mqtt.message.OrderedJsonMessageIntegrator;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.lanravex.android.emergency.service.PublicBroadcastToaster;
import com.lanravex.android.emergency.service.UserMainService;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.lanravex.android.emergency.ui.ItemDividerView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocompleteFragment;
import com.google.android.libraries.places.compat.ui.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.LocationTrackingMode;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.UiSettings;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PolylineOverlay;
import com.naver.maps.map.widget.LocationButtonView;

import app.model.FriendInfo;

import databinding.NaverMapFragmentBinding;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.LocationTracker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import com.naver.maps.map.util.FusedLocationSource;
import com.naver.maps.map.util.MarkerIcons;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Activity that owns all session state; the nested GoogleMapFragment and NaverMapFragment read its
 * fields directly (currentLocation, started, gpsConnected, startButton, currentGpsIcon) and call
 * back into init() and onDestinationSelected.
 */
public class FriendUserSafeReturnAct extends BaseActivity
        implements View.OnClickListener, LocationTracker.OnLocationTrackerListener {
    private final static Logger logger = Logger.getLogger(FriendUserSafeReturnAct.class);
    /**
     * Handler message codes: TRACKING refreshes the elapsed-time subtitle each second, DEBUG
     * copies the tracker's debug text each second, RETRY sends the periodic type-2 message, and
     * FUSED_LOCATION_TIMEOUT feeds the tracker's last fused fix when no fix arrives in time.
     */
    private static final int MESSAGE_TRACKING = 1;
    private static final int MESSAGE_DEBUG = 2;
    private static final int MESSAGE_RETRY = 3;
    private static final int MESSAGE_FUSED_LOCATION_TIMEOUT = 4;
    /**
     * Together with started this selects the options-menu state: true before a session and after
     * requestRevert, false while a session runs and after it ends until reverted.
     */
    private boolean initialized = true;
    private FriendUserSafeReturnAct activity;
    private Location currentLocation;
    private Location destLocation;
    private Location startLocation;
    private String startAddress;
    private String destAddress;
    private boolean gpsConnected;
    private BitmapDescriptor currentGpsIcon;
    private BitmapDescriptor connectedIcon;
    private BitmapDescriptor disconnectedIcon;
    private ActionBar actionBar;
    private ItemDividerView destListItem;
    private ItemDividerView destItem;
    private ItemDividerView startItem;
    private ItemDividerView currentItem;
    private TextView statusText;
    private TextView arrivalActionButton;
    private Button otherPlaceSearchButton;
    private WakeLockUtils.WakeLockHolder wakeUp;
    private LinearLayout destSearchLayout;
    private LinearLayout selectLayout;
    private EmergencyApplication app;
    private String deviceId;
    /**
     * Receiver ids sent with every broadcast message; filled in requestStart only when the config
     * has no target, otherwise left at its previous value.
     */
    private String[] receiverIds;
    private LocationTracker locationTracker;
    private PlaceAutocompleteFragment placeAutocomplete;
    private OrderedJsonMessageIntegrator integrator;
    /**
     * True when the radio group selects location sharing rather than safe return; sharing has no
     * destination, no arrival check and no remaining-distance text.
     */
    private boolean shareLocation;
    private boolean started;
    /**
     * Set only while onDestinationSelected calls updateMapView, so that call skips the
     * current-marker zoom and keeps the camera fitted to the new destination.
     */
    private boolean selectingDest;
    private UserDestinationFragment.Destination selectedDestination;
    private UserDestinationListDialogFragment.OnDestinationSelectedListener destSelectListener;
    /**
     * Polyline points for the session: gpsPolyline gets every tracking-message position and is
     * drawn red on Naver, networkPolyline gets network-source fixes and is drawn green; both
     * restart from the start point in startTrackingSession and are rebuilt in resetTracking.
     */
    private PolylineOptions gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
    private PolylineOptions networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
    /**
     * 1 once a network-source fix has arrived during a session, set back to 2 by each
     * sendTrackingMessage; when 1, the next message's point is appended to the network line and
     * that segment is closed.
     */
    private int fuseState = 2;
    /**
     * Holds one of the three moveCamera menu ids; only moveCameraCurrentMarker changes camera
     * behaviour in updateMapView, and the value is persisted by requestMoveCameraMode.
     */
    private int moveCameraMode = ViewIds.moveCameraAllMarker;
    private ProgressDialog progressDialog;
    private TextView startAddressText;
    private TextView currentAddressText;
    private TextView destAddressText;
    private TextView destSelectText;
    private TextView endActionButton;
    private Button startButton;
    private Button destSelectButton;
    private RadioGroup selectTypeGroup;
    private RadioGroup.OnCheckedChangeListener typeChangeListener;
    private LinearLayout destMarkerInfo;
    /**
     * Automatic arrival prompt; while non-null updateRemainDistance shows no further prompt, and
     * only stopTrackingSession clears it.
     */
    private AlertDialog arrivalDialog;
    /**
     * TrackingHandler holds only a weak reference to this activity, so pending delayed messages do
     * not keep it alive.
     */
    private final Handler handler = new TrackingHandler(this);
    /**
     * Per-session message counter; reset to 0 in resetTracking and incremented before each send,
     * so the start message of a fresh session carries identity 1.
     */
    private final AtomicInteger messageIdentity = new AtomicInteger(0);
    private double totalDistance;
    private double remainDistance;
    /**
     * startTimestamp is wall-clock time sent in messages; startElapsed is the elapsedRealtime base
     * used for both message durations and the subtitle timer, so device clock changes do not
     * affect durations.
     */
    private long startTimestamp;
    private long startElapsed;
    /**
     * Counts every accepted callback, including duplicates and rejected fixes; updateMapView uses
     * the value 1 to center the camera on the first fix.
     */
    private long locationUpdateCount;
    /**
     * Counts tracking messages drawn during a session; reset to 0 in resetTracking so the first
     * message of each session can restart the network line.
     */
    private long networkPointCount;
    /**
     * The most recent tracking message; the retry branch of TrackingHandler patches its start
     * location and resends it.
     */
    private ReceiverMessage.ShareLocationMessage lastMessage;
    private Snackbar snackbar;
    /**
     * Random lowercase UUID created per session; requestLocationSync only acts on sync messages
     * carrying this id.
     */
    private String sessionId;
    private PopupMenu searchPopupMenu;
    /**
     * Both fragments are created in updateUi, but only the one matching defaultMapType is attached
     * by replaceMapFragment, so every map call below is routed by the same map-type test.
     */
    private GoogleMapFragment googleMapFragment;
    private NaverMapFragment naverMapFragment;

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void OnLocationNotPermission(String provider) {
    }

    @Override
    public void OnLocationTrackerChanged(Location location, int lastSource) {
        // Any real callback cancels the 15-second fallback scheduled in init(), so the last fused
        // location is only used when nothing has arrived yet.
        handler.removeMessages(MESSAGE_FUSED_LOCATION_TIMEOUT);

        if (activity == null || activity.isFinishing()) {
            logger.warn("activity is finished.");
            return;
        }

        // Counted before the quality and duplicate checks, so rejected fixes still move the count
        // past 1.
        locationUpdateCount++;

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Source 2 removes the grey estimated-position marker; source 1 during a session marks the
        // estimate, extends the network line and sets fuseState so the next tracking message
        // closes that network segment.
        if (lastSource == 2) {
            if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                googleMapFragment.releaseFuse();
            } else {
                naverMapFragment.releaseFuse();
            }
        } else if (lastSource == 1) {
            if (started) {
                fuseState = 1;
                LatLng networkPoint = new LatLng(location.getLatitude(), location.getLongitude());
                networkPolyline.add(networkPoint);

                if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                    googleMapFragment.setFuseMarker(networkPoint);
                    googleMapFragment.googleMap.addPolyline(networkPolyline);
                } else {
                    naverMapFragment.setFuseMarker(networkPoint);
                    naverMapFragment.addPolyline(networkPolyline, Color.GREEN);
                }
            }
        }

        // The current marker follows every fix, even one that is rejected below as worse or
        // duplicate.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.setCurrentMarker(location.getLatitude(), location.getLongitude(), currentGpsIcon);
        } else {
            naverMapFragment.setCurrentMarker(location.getLatitude(), location.getLongitude(), currentGpsIcon);
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The first fix unlocks destination search and selection and rebuilds the menu, which
        // moves from the waiting-for-location state to the select-type state.
        if (!gpsConnected) {
            gpsConnected = true;
            destSearchLayout.setVisibility(View.VISIBLE);
            destSelectButton.setEnabled(true);
            supportInvalidateOptionsMenu();
        }

        // gpsConnected is already true here, so every fix, the first included, must pass
        // GeoUtils.isBetterLocation against the stored location.
        if (gpsConnected && !GeoUtils.isBetterLocation(location, currentLocation)) {
            logger.warn("new location is bad. skip this location info.");
            return;
        }

        // Exact coordinate equality counts as a duplicate; a fix that differs only in accuracy or
        // time is dropped here.
        if (this.currentLocation != null &&
                this.currentLocation.getLatitude() == location.getLatitude() &&
                this.currentLocation.getLongitude() == location.getLongitude()) {

            logger.debug("userSafeReturnActivity new location is duplicate.");
            return;
        }

        this.currentLocation = location;

        // During a session the map is redrawn from sendTrackingMessage instead, so here only the
        // pre-start view follows the location.
        if (!started) {
            updateMapView();
        }
    }

    @Override
    public void OnLocationTrackerGpsStatus(LocationTracker.GpsStatus status) {
        // changed is true only when the icon actually switches; it is passed to the fragments as
        // their isStarted argument, so the current marker is rebuilt or re-iconed only on a real
        // status change.
        boolean changed = false;

        if (status == LocationTracker.GpsStatus.Connected) {
            changed = !currentGpsIcon.equals(connectedIcon);
            currentGpsIcon = connectedIcon;
        } else {
            changed = !(currentGpsIcon.equals(disconnectedIcon));
            currentGpsIcon = disconnectedIcon;
        }

        // The Google fragment receives the BitmapDescriptor; the Naver fragment picks its own
        // drawable from the status.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.setCurrentMarker(changed, currentGpsIcon);
        } else {
            naverMapFragment.setCurrentMarker(changed, status);
        }
    }

    @Override
    public void onLocationTrackerProviderDisabled(int providerId) {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 5 comes from the SearchPlaceDaumActivity popup item, code 1 from the
        // destination-add activities started by saveDestAction; results other than RESULT_OK are
        // ignored.
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    // Missing extras fall back to 0.0, which would select a destination at that
                    // coordinate.
                    placeSelected(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0));
                }
                break;
            case 1:
                if (resultCode != RESULT_OK) {
                    return;
                } else {
                    String alias = intent.getStringExtra("alias");
                    String address = intent.getStringExtra("address");
                    double latitude = intent.getDoubleExtra("latitude", 0.0);
                    double longitude = intent.getDoubleExtra("longitude", 0.0);

                    // insertUserDestination returns -1 on failure; any other value is reported as
                    // saved with the returned alias and address.
                    long result = EmergencyDatabaseDao.insertUserDestination(context, alias, address, latitude, longitude);
                    if (result != -1) {
                        DialogUtils.showDialog(this, getString(StringRes.src_a_um_add_dest_point), getString(StringRes.src_a_um_saved_add_dest_point, alias, address));
                    } else {
                        DialogUtils.showDialog(this, getString(StringRes.src_a_um_failed_save_dest_point));
                    }
                }
        }
    }

    @Override
    protected void begin() {
        // A stored receiver count of 0 shows a 10-second snackbar whose action closes tracking,
        // finishes this screen and opens the configured invitation activity.
        int usingReceiverCnt = PrefUtils.get(activity).getInt("currentReceiverCount", 0);
        if ( usingReceiverCnt == 0) {
            String message = getString(StringRes.src_f_usl_no_register_receiver_after_add2);

            snackbar = Snackbar.make((LinearLayout) findViewById(ViewIds.mainLayout), message, 10000);
            snackbar.setAction(StringRes.src_f_usr_210113_19929, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close() runs before finish() so the tracker and handler messages are
                    // released before the next screen starts.
                    close();
                    finish();

                    Intent inviteIntent = new Intent(context, app.getConfig().getUserInvitationActivity());
                    startActivity(inviteIntent);
                }
            });
            snackbar.show();
        }
    }

    public boolean close() {
        // Resets the UI and map, destroys the tracker and drops all handler messages; used by the
        // snackbar action and by cancelling the location wait dialog. It does not clear started or
        // send a stop message.
        resetTracking();

        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }

        // null removes every callback and message, including the fused-location timeout and the
        // retry loop.
        this.handler.removeCallbacksAndMessages(null);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        return true;
    }

    @Override
    protected void create() {
        logger.debug(">>>>>>>>>> start FriendUserSafeReturnAct");
        // activity must be set before any listener or handler runs, since nearly every path reads
        // it.
        this.activity = this;

        app = (EmergencyApplication) getApplicationContext();

        // A configured target swaps the theme and tints the action bar with the primary dark
        // colour.
        if (app.getConfig().getTarget() != null) {
            setTheme(StyleIds.AppTheme);
            ColorDrawable colorDrawable
                    = new ColorDrawable(getColor(ColorRes.color_primary_dark));
            // Set BackgroundDrawable
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        setContentView(LayoutRes.friendalarm_fragment_user_safe_return);
        // Google Maps is initialized here so BitmapDescriptorFactory calls in updateUi can work
        // before the map is shown.
        MapsInitializer.initialize(getApplicationContext());
    }

    @Override
    public void destroy() {
        // Handler messages are dropped before stopTrackingSession so no retry or timer fires
        // against a half-torn-down screen.
        activity.getSupportActionBar().hide();
        this.handler.removeCallbacksAndMessages(null);

        // stopTrackingSession also broadcasts ACTION_FINISH_SAFERETURN and releases the wake lock,
        // so leaving the screen always ends the session on the service side.
        this.stopTrackingSession();

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if (placeAutocomplete != null) {
            // The autocomplete fragment is removed only while the activity is not finishing.
            if (!(activity == null || activity.isFinishing())) {
                activity.getFragmentManager().beginTransaction().remove(placeAutocomplete).commit();
                placeAutocomplete = null;
            }
        }

        // Both fragments get onDestroy even though only one was attached.
        if (googleMapFragment != null) {
            googleMapFragment.onDestroy();
        }

        if (naverMapFragment != null) {
            naverMapFragment.onDestroy();
        }
    }

    public int getMoveCameraMode() {
        return moveCameraMode;
    }

    public UserDestinationFragment.Destination getSelectedDestination() {
        return selectedDestination;
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanravex.android.emergency.ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT")) {
            LocationAccessResultMessage msg = (LocationAccessResultMessage) intent.getSerializableExtra("msg");
            String sessionId = intent.getStringExtra("sessionId");

            logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>> safe ACT Find my pos");
        }
    }

    @Override
    protected void handleMessage(Message message) {

    }

    public void init() {
        logger.debug(">>>>>>>>> userSafeReturnAct init() <<<<<<<<<<");
        // Restores the saved camera mode and my-location choice; this runs from a map fragment's
        // onMapReady, so the map object exists for requestMyLocationEnabled.
        requestMoveCameraMode(PrefUtils.get(this.activity).getInt("userMapMoveCameramMode", ViewIds.moveCameraAllMarker));
        requestMyLocationEnabled(PrefUtils.get(this.activity).getBoolean("userMapMyLocationEnabled", false));

        // Fallback: if no fix arrives within 15000 ms, TrackingHandler feeds the tracker's last
        // fused location as a network (source 1) fix.
        handler.sendEmptyMessageDelayed(MESSAGE_FUSED_LOCATION_TIMEOUT, 15000);
        this.startLocationTracker();
    }

    public boolean isGpsConnected() {
        return gpsConnected;
    }

    public boolean isMyLocationEnabled() {
        // The Google branch returns false until onMapReady has set googleMap; the Naver branch
        // reports whether the map's location button is enabled.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            return googleMapFragment.googleMap != null && googleMapFragment.googleMap.isMyLocationEnabled();
        } else {
            return naverMapFragment.isMyLocationButton();
        }
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onBackPressed() {
        // While a session runs, Back only shows a notice; the session must be ended through stop
        // or arrival first.
        if (started) {
            DialogUtils.showDialog(this, getString(StringRes.src_track_running_sharelocation));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Address rows zoom to their location; a row whose location is still null (for example
        // start before a session) does nothing. The end and arrival buttons only open confirmation
        // dialogs.
        Location zoomTarget = null;

        if (v.getId() == ViewIds.startAddressText) {
            zoomTarget = this.startLocation;

        } else if (v.getId() == ViewIds.currentAddressText) {
            zoomTarget = this.currentLocation;

        } else if (v.getId() == ViewIds.destSelectText ||
                v.getId() == ViewIds.destAddressText) {
            zoomTarget = this.destLocation;

        } else if (v.getId() == ViewIds.endAction_btn) {
            v.startAnimation(AnimationUtils.loadAnimation(activity, AnimIds.click));
            this.requestStop();
        } else if (v.getId() == ViewIds.arrivalAction_btn) {
            v.startAnimation(AnimationUtils.loadAnimation(activity, AnimIds.click));
            this.requestArrival();
        }

        if (zoomTarget != null) {
            if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                googleMapFragment.setZoom(zoomTarget.getLatitude(), zoomTarget.getLongitude());
            } else {
                naverMapFragment.setZoom(zoomTarget.getLatitude(), zoomTarget.getLongitude());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.activity_user_main_safereturn, menu);
        MenuItem endAction = menu.findItem(ViewIds.endAction);
        MenuItem arrivalAction = menu.findItem(ViewIds.arrivalAction);
        MenuItem emergencyCallAction = menu.findItem(ViewIds.emergencyCallAction);
        MenuItem playSignalAction = menu.findItem(ViewIds.playSignalAction);
        MenuItem revertAction = menu.findItem(ViewIds.revertAction);
        MenuItem saveDestAction = menu.findItem(ViewIds.saveDestAction);
        MenuItem myLocationEnableAction = menu.findItem(ViewIds.myLocationEnableAction);
        MenuItem moveCameraAllMarker = menu.findItem(ViewIds.moveCameraAllMarker);
        MenuItem moveCameraCurrentMarker = menu.findItem(ViewIds.moveCameraCurrentMarker);
        MenuItem moveCameraDisabled = menu.findItem(ViewIds.moveCameraDisabled);

        // The checked state is read back from the map itself rather than from preferences.
        myLocationEnableAction.setChecked(this.isMyLocationEnabled());

        if (this.getMoveCameraMode() == ViewIds.moveCameraAllMarker) {
            moveCameraAllMarker.setChecked(true);
        } else if (this.getMoveCameraMode() == ViewIds.moveCameraCurrentMarker) {
            moveCameraCurrentMarker.setChecked(true);
        } else if (this.getMoveCameraMode() == ViewIds.moveCameraDisabled) {
            moveCameraDisabled.setChecked(true);
        }

        // Four menu states from gpsConnected, started and initialized: waiting for a fix, choosing
        // a type before start, session running, and session ended awaiting revert.
        if (!this.isGpsConnected()) {
            actionBar.setTitle(getString(StringRes.src_a_um_safereturn));
            actionBar.setSubtitle(getString(StringRes.src_a_um_listening_location));
            saveDestAction.setVisible(false);
            endAction.setVisible(false);
            arrivalAction.setVisible(false);
            emergencyCallAction.setVisible(false);
            playSignalAction.setVisible(false);
            revertAction.setVisible(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

        } else if (this.isGpsConnected() && !this.isStarted() && this.isInitialized()) {
            // Ready state: title follows the selected type, and saving a destination is offered
            // only for safe return.
            actionBar.setTitle(isShareLocation() ? getString(StringRes.src_a_um_sharelocation) : getString(StringRes.src_a_um_safereturn));
            actionBar.setSubtitle(getString(StringRes.src_a_um_select_type));
            saveDestAction.setVisible(!isShareLocation());
            endAction.setVisible(false);
            arrivalAction.setVisible(false);
            emergencyCallAction.setVisible(false);
            playSignalAction.setVisible(false);
            revertAction.setVisible(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

        } else if (this.isGpsConnected() && this.isStarted() && !this.isInitialized()) {
            // Running state: Up is disabled so the session cannot be left through the action bar;
            // arrival applies only to safe return.
            actionBar.setTitle(isShareLocation() ? getString(StringRes.src_a_um_sharelocation_ing) : getString(StringRes.src_a_um_safereturn_ing));
            endAction.setVisible(true);
            arrivalAction.setVisible(!this.isShareLocation());
            saveDestAction.setVisible(!this.isShareLocation());
            emergencyCallAction.setVisible(true);
            playSignalAction.setVisible(true);
            revertAction.setVisible(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

        } else if (this.isGpsConnected() && !this.isStarted() && !this.isInitialized()) {
            // Ended state after stop or arrival (started and initialized both false): only revert,
            // which calls requestRevert, and saving the destination remain.
            actionBar.setTitle(isShareLocation() ? getString(StringRes.src_a_um_end_sharelocation) : getString(StringRes.src_a_um_end_safereturn));
            endAction.setVisible(false);
            arrivalAction.setVisible(false);
            saveDestAction.setVisible(!isShareLocation());
            emergencyCallAction.setVisible(false);
            playSignalAction.setVisible(false);
            revertAction.setVisible(true);
            actionBar.setDisplayHomeAsUpEnabled(true);


        } else {
            // Reached when no other state matches, for example started with initialized still
            // true.
            actionBar.setTitle(getString(StringRes.src_a_um_safereturn));
            actionBar.setSubtitle("??????");
            actionBar.setDisplayHomeAsUpEnabled(true);

            endAction.setVisible(false);
            arrivalAction.setVisible(false);
            emergencyCallAction.setVisible(false);
            playSignalAction.setVisible(false);
            revertAction.setVisible(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    public void onDestSelected(UserDestinationFragment.Destination dest) {
        if (destSelectListener != null) {
            destSelectListener.onSelected(dest);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();

        } else if (item.getItemId() == ViewIds.endAction) {
            // Each request method returns false to consume the click without reaching super; the
            // current ones all return true, so their item falls through to
            // super.onOptionsItemSelected.
            if (!this.requestStop()) {
                return true;
            }

        } else if (item.getItemId() == ViewIds.revertAction) {
            if (!this.requestRevert()) {
                return true;
            }

        } else if (item.getItemId() == ViewIds.arrivalAction) {
            if (!this.requestArrival()) {
                return true;
            }
            supportInvalidateOptionsMenu();

        } else if (item.getItemId() == ViewIds.myLocationEnableAction) {
            // The new state is the opposite of the item's current check mark, and the menu rebuild
            // then re-reads it through isMyLocationEnabled.
            if (!this.requestMyLocationEnabled(!item.isChecked())) {
                return true;
            }
            supportInvalidateOptionsMenu();

        } else if (item.getItemId() == ViewIds.moveCameraAllMarker ||
                item.getItemId() == ViewIds.moveCameraCurrentMarker ||
                item.getItemId() == ViewIds.moveCameraDisabled) {

            if (!this.requestMoveCameraMode(item.getItemId())) {
                return true;
            }

            supportInvalidateOptionsMenu();

        } else if (item.getItemId() == ViewIds.saveDestAction) {
            // Saving needs a selected destination that is not already stored; the duplicate test
            // counts rows with the same latitude and longitude.
            UserDestinationFragment.Destination selectedDest = this.getSelectedDestination();

            if (selectedDest != null) {
                long count = EmergencyDatabaseDao.getUserDestinationCount(activity, selectedDest.getLatitude(), selectedDest.getLongitude());

                if (count > 0) {
                    DialogUtils.showDialog(activity, getString(StringRes.src_a_um_already_register_dest));
                    return true;
                }

                Intent intent;
                // The add screen matches the active map provider; its result arrives in
                // activityResult under request code 1.
                if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                    intent = new Intent(this, UserDestinationAddActivity.class);
                } else {
                    intent = new Intent(this, UserDestinationAddNaverMapActivity.class);
                }
                intent.putExtra("latitude", selectedDest.getLatitude());
                intent.putExtra("longitude", selectedDest.getLongitude());
                activity.startActivityForResult(intent, 1);

            } else {
                DialogUtils.showDialog(activity, getString(StringRes.src_a_um_first_specify_dest_save));
                return true;
            }

        } else if (item.getItemId() == ViewIds.emergencyCallAction) {
            // The emergency call is triggered by a local broadcast only after the user confirms.
            AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                    .setTitle(getString(StringRes.src_a_um_emergency_alarm))
                    .setMessage(getString(StringRes.src_a_um_q_triggered_emergency_alarm))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
            DialogUtils.show(activity, confirmDialog);

        } else if (item.getItemId() == ViewIds.playSignalAction) {
            // Play-signal uses a private action name built by PublicBroadcastToaster and needs no
            // confirmation.
            Intent intent = new Intent(PublicBroadcastToaster.getPrivateAction("com.lanravex.android.emergency.ACTION_NOTIFICATION_PLAY_SIGNAL"));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void pause() {
    }

    public void placeSelected(double latitude, double longitude) {
        logger.debug("place selected latLng=" + latitude + " / " + longitude);
        LatLng latLng = new LatLng(latitude, longitude);

        UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();
        destination.setAlias(getString(StringRes.src_f_us_direct_select));
        // Reverse geocoding here is synchronous; the full address is kept for messages and a
        // shortened locale form for display.
        destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, latLng.latitude, latLng.longitude).address);
        destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
        destination.setLatitude(latLng.latitude);
        destination.setLongitude(latLng.longitude);
        onDestinationSelected(destination);
    }

    @Override
    protected void register() {
        // Both actions are registered through BaseActivity's private receiver helper.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanravex.android.emergency.ACTION_TEXT_REPORT_REQ_LOCATION_ACCESS_RESULT");
        filter.addAction("com.lanravex.android.emergency.service.receiver.ACTION_EMERGENCY_CALL_CONTINUOUS_ALARM_CANCEL");
        registerPrivateBroadcastReceiver(filter);
    }

    public boolean requestArrival() {
        // Manual arrival: confirming sends an arrival message (type 4), ends the session and hides
        // both session buttons; cancelling changes nothing.
        AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                .setMessage(getString(StringRes.src_f_us_q_arrived))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FriendUserSafeReturnAct.this.showArrivedDialog(true);
                        endActionButton.setVisibility(View.GONE);
                        arrivalActionButton.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();

        DialogUtils.show(activity, confirmDialog);
        return true;
    }

    public boolean requestLocationSync(ShareLocationSyncMessage syncMsg) {
        // A sync request for this session cancels the pending retry and runs it immediately, which
        // also restarts the interval; a null current session or another session id returns false.
        if (this.sessionId != null && this.sessionId.equals(syncMsg.getSessionId())) {
            handler.removeMessages(MESSAGE_RETRY);
            handler.sendEmptyMessage(MESSAGE_RETRY);
        } else {
            logger.debug("current sessionid is not matched. current=" + this.sessionId + " sync=" + syncMsg.getSessionId());
            return false;
        }

        return true;
    }

    public boolean requestMoveCameraMode(int resId) {
        // Persists the mode id and applies it at the next updateMapView.
        PrefUtils.put(activity, "userMapMoveCameramMode", resId);
        moveCameraMode = resId;
        return true;
    }

    @SuppressLint("MissingPermission")
    public boolean requestMyLocationEnabled(boolean enable) {
        // Saves under userMyLocationEnabled; init() reads its initial value from
        // userMapMyLocationEnabled.
        PrefUtils.put(activity, "userMyLocationEnabled", enable);

        // The Google branch needs googleMap to be set, which holds when called from init() after
        // onMapReady.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.googleMap.setMyLocationEnabled(enable);
        } else {
            if (enable) {
                naverMapFragment.setLocationButton(enable);
            } else {
                naverMapFragment.setLocationButton(enable);
            }
        }

        return true;
    }

    public boolean requestRevert() {
        // Clears the finished session from screen and restarts location tracking, since
        // stopTrackingSession destroyed the tracker.
        this.resetTracking();
        this.startLocationTracker();
        return true;
    }

    public boolean requestStart() {
        // The returned count must be non-zero before anything else is checked.
        int friendCount = EmergencyDatabaseDao.getDBLogoutAndDeleteUser(activity);
        if (friendCount == 0) {
            showNoFirendPopup();
            return false;
        }

        // Safe return needs a destination farther than 20 m; for example a 15 m trip is refused
        // with a message asking for a different destination.
        if (!isShareLocation()) {
            if (selectedDestination == null) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_select_dest_point));
                return false;
            }

            // totalDistance is the straight-line metres from the current fix, also shown on the
            // destination list row.
            totalDistance = currentLocation.distanceTo(destLocation);
            destListItem.setText(getString(StringRes.src_f_us_select_dest_distance_2, DistanceFormatter.formatDistance(totalDistance)));

            if (totalDistance <= 20) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_arrived_inout_message_choose_diff_dest, 20));
                return false;
            }
        }

        // Messages go out over MQTT, so the session is refused while it is disconnected.
        if (!app.isMqttConnected()) {
            DialogUtils.showDialog(activity, getString(StringRes.src_f_us_not_connected_server));
            return false;
        }

        this.destListItem.setVisibility(View.GONE);
        // The wait dialog is made non-cancelable here, unlike the location wait dialog set up in
        // updateUi.
        progressDialog.setMessage(getString(StringRes.src_f_us_initalizing_wait));
        progressDialog.setCancelable(false);
        DialogUtils.show(activity, progressDialog);

        // Receivers are fetched with the user token on the UI thread callback; the session starts
        // only in onSuccess, and true is returned as soon as the request is sent.
        HttpRequest request = new HttpRequest();
        request.setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/getList.do"))
                .setMethod(HttpRequestOptions.HttpMethod.GET)
                .setResponseBody(HttpRequestOptions.ResponseType.GSON)
                .setUseUiThread(true)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
                .setListener(new HttpRequestOptions.HttpResponseListener() {
                    @Override
                    public void onFailure(HttpRequest request) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(HttpRequest request, Object data) {
                        progressDialog.dismiss();

                        JsonObject object = (JsonObject) data;
                        try {
                            // A result other than success just leaves the dialog dismissed with no
                            // session; a malformed body throws into the catch below.
                            String result = object.get("result").getAsString();

                            if (result.equals("success")) {
                                JsonArray receiverList = object.getAsJsonObject("extras").getAsJsonArray("list");
                                // 시작한 뒤 승인된 친구도 보호자 id 를 갖도록 목록의 id 를 먼저 저장
                                StartUpActivity.storeGuardianReceiverIds(activity, receiverList);

                                // Without a target, receivers are the local friends with share
                                // tracking on, a receiver id and a non-zero latitude; example:
                                // three friends, one with share tracking off, gives two ids.
                                if (app.getConfig().getTarget() == null) {
                                    List<FriendInfo> removeList = new ArrayList<>();
                                    List<FriendInfo> resultList = EmergencyDatabaseDao.getAllFriendList(activity, 0);

                                    for (int i = 0; i < resultList.size(); i++) {
                                        FriendInfo receiverListInfo = resultList.get(i);

                                        if (receiverListInfo.isMyShareTracking() && receiverListInfo.getReceiverId() != null && receiverListInfo.getLocation().latitude != 0.0) {
                                        } else {
                                            removeList.add(receiverListInfo);
                                            logger.debug(">>>>>>>>>>>>>>>>>>> delete friendRemoveLists " + removeList.size() + ", pos:" + i + "," + receiverListInfo);
                                        }
                                    }
                                    resultList.removeAll(removeList);

                                    // The kept friends' ids become receiverIds in list order.
                                    receiverIds = new String[resultList.size()];
                                    for (int i = 0; i < resultList.size(); i++) {
                                        receiverIds[i] = resultList.get(i).getReceiverId();
                                    }
                                } else {
                                    // With a target, only an empty server list aborts; receiverIds
                                    // is not rebuilt in this branch.
                                    if (receiverList.size() == 0) {
                                        showNoFirendPopup();
                                        return;
                                    }
                                }

                                startTrackingSession();
                            }

                        } catch (Exception ex) {
                            // Any parse or session-start exception is routed to onFailure, which
                            // only dismisses the dialog.
                            logger.error(">>>>>>>> requestStart error ", ex);
                            onFailure(request);
                        }
                    }
                })
                .execute(activity);

        return true;
    }

    public boolean requestStop() {
        // Confirmation is required; the stop message is built before stopTrackingSession so it
        // still carries the session id, start data and started state.
        AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                .setMessage(getString(StringRes.src_f_us_q_stop))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrackingMessage(3);
                        stopTrackingSession();

                        endActionButton.setVisibility(View.GONE);
                        arrivalActionButton.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();

        DialogUtils.show(activity, confirmDialog);
        return true;
    }

    @Override
    protected void resume() {
        // Attaches the map fragment instance created in updateUi; onMapReady on that fragment then
        // drives init().
        replaceMapFragment(false);
        supportInvalidateOptionsMenu();
    }

    public void showNoFirendPopup() {
        DialogUtils.showDialog(activity, getString(StringRes.src_f_us_no_receiver), getString(StringRes.src_f_us_no_register_receiver_after_add));
    }

    @Override
    protected void updateUi() {
        // Builds the whole screen: action bar, icons, progress dialog, views, listeners and both
        // map fragments.
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        actionBar.setTitle(getString(StringRes.safetracking_actionbar_title_tx));
        actionBar.setDisplayHomeAsUpEnabled(true);

        deviceId = DeviceSession.getDeviceId(activity);

        connectedIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_connected);
        // disconnectedIcon is the initial icon, so the first Connected status reports a change.
        currentGpsIcon = disconnectedIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_disconnected);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);

        startItem = (ItemDividerView) findViewById(ViewIds.startItemView);
        destListItem = (ItemDividerView) findViewById(ViewIds.destListItemView);
        destItem = (ItemDividerView) findViewById(ViewIds.destItemView);
        currentItem = (ItemDividerView) findViewById(ViewIds.currentItemView);
        selectLayout = (LinearLayout) findViewById(ViewIds.selectLayout);
        destSelectText = (TextView) findViewById(ViewIds.destSelectText);
        startAddressText = (TextView) findViewById(ViewIds.startAddressText);
        currentAddressText = (TextView) findViewById(ViewIds.currentAddressText);
        destAddressText = (TextView) findViewById(ViewIds.destAddressText);
        statusText = (TextView) findViewById(ViewIds.statusText);
        endActionButton = (TextView) findViewById(ViewIds.endAction_btn);
        arrivalActionButton = (TextView) findViewById(ViewIds.arrivalAction_btn);

        startAddressText.setOnClickListener(this);
        currentAddressText.setOnClickListener(this);
        destAddressText.setOnClickListener(this);
        destSelectText.setOnClickListener(this);
        endActionButton.setOnClickListener(this);
        arrivalActionButton.setOnClickListener(this);

        this.destSearchLayout = (LinearLayout) findViewById(ViewIds.destSearchLayout);

        // The Places autocomplete is a platform fragment found through getFragmentManager, and
        // both results and map clicks funnel into placeSelected or onDestinationSelected.
        placeAutocomplete = (PlaceAutocompleteFragment) activity.getFragmentManager().findFragmentById(ViewIds.place_autocomplete_fragment);
        placeAutocomplete.setHint(getString(StringRes.search));

        placeAutocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onError(Status status) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_failed_search_error));
            }

            @Override
            public void onPlaceSelected(Place place) {
                placeSelected(place.getLatLng().latitude, place.getLatLng().longitude);
            }
        });

        this.startButton = (Button) findViewById(ViewIds.startBtn);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(activity, AnimIds.click));

                // Unless the stored flag is on, a background-location notice precedes
                // requestStart; ticking the box sets the flag when the dialog is dismissed by
                // either button.
                if (!AppHelper.FlagStore.getInstance(activity).is(Flag.UserSafeReturnBackgroundLocationInfomation)) {

                    DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);
                    final CheckBox chk = new CheckBox(activity);
                    chk.setText(StringRes.dont_show_again);
                    builder.layout.addView(chk);

                    AlertDialog dialog = builder.builder.setCancelable(false)
                            .setTitle(StringRes.src_f_usr_210114_6609)
                            .setMessage(StringRes.src_f_usr_210114_62564)
                            .setPositiveButton(android.R.string.ok, (di, i) -> {
                                FriendUserSafeReturnAct.this.requestStart();
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .setOnDismissListener(di -> {
                                if(chk.isChecked()){
                                    AppHelper.FlagStore.getInstance(activity).on(Flag.UserSafeReturnBackgroundLocationInfomation).save();
                                }
                            })
                            .create();

                    DialogUtils.show(activity, dialog);
                }else{
                    FriendUserSafeReturnAct.this.requestStart();
                }
            }
        });

        selectTypeGroup = (RadioGroup) findViewById(ViewIds.selectTypeRadioGroup);
        // The listener is kept in typeChangeListener so resetTracking can replay it with the
        // current radio selection.
        selectTypeGroup.setOnCheckedChangeListener(typeChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching back to safe return redraws the destination only if one was already
                // chosen; the start button stays as it was.
                if (checkedId == ViewIds.selectTypeSafereturn) {
                    shareLocation = false;
                    destListItem.setVisibility(View.VISIBLE);

                    if (selectedDestination != null) {
                        updateMapView();
                    }

                } else {
                    // Sharing needs no destination, so start is enabled at once and the
                    // destination marker is removed.
                    shareLocation = true;
                    startButton.setEnabled(true);
                    destListItem.setVisibility(View.GONE);

                    if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                        googleMapFragment.clearDestMarker();
                    } else {
                        naverMapFragment.clearDestMarker();
                    }
                }
                supportInvalidateOptionsMenu();
            }
        });
        this.destSelectButton = (Button) findViewById(ViewIds.destSelectBtn);
        this.destSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDestinationListDialogFragment dialog = new UserDestinationListDialogFragment();
                // The listener is kept in destSelectListener so onDestSelected can forward a
                // selection made elsewhere.
                destSelectListener = new UserDestinationListDialogFragment.OnDestinationSelectedListener() {
                    @Override
                    public void onSelected(UserDestinationFragment.Destination dest) {
                        logger.debug(">>>>>> 목적지 선택");
                        onDestinationSelected(dest);
                    }
                };
                dialog.setOnSelectedListener(destSelectListener);
                dialog.show(activity.getSupportFragmentManager(), "destination_list_dlaog_fragment");
            }
        });

        // This cancelable dialog waits for the first fix; cancelling it calls close(), and
        // OnLocationTrackerChanged dismisses it on the first callback.
        progressDialog.setMessage(getString(StringRes.src_f_us_get_location_info_wait));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
        DialogUtils.show(activity, progressDialog);

        otherPlaceSearchButton = (Button) findViewById(ViewIds.otherPlaceSearchBtn);
        String country = DeviceSession.getUserCountry(activity);
        // Precedence groups this as (country known and not KR) or language not Korean; example:
        // country null with Korean language keeps the button, country JP hides it.
        if (country != null && !country.equals("KR") || !"KO".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            otherPlaceSearchButton.setVisibility(View.GONE);
        }

        // The gimcheon target always hides the extra place-search button.
        if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
            otherPlaceSearchButton.setVisibility(View.GONE);
        }

        // The popup holds one item with id 1, which opens the place search for request code 5.
        searchPopupMenu = new PopupMenu(activity, otherPlaceSearchButton);
        searchPopupMenu.getMenu().add(0, 1, 1, getString(StringRes.src_f_us_search_daum));
        searchPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    Intent intent = new Intent(activity, SearchPlaceDaumActivity.class);
                    intent.putExtra("homeAsUpEnabled", true);
                    activity.startActivityForResult(intent, 5);
                } else {
                    return false;
                }
                return true;
            }
        });

        otherPlaceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPopupMenu.show();
            }
        });

        LinearLayout startMarkerInfo = (LinearLayout) findViewById(ViewIds.startMarkerInfo);
        startMarkerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marker-info rows are forwarded to the Google fragment only; with Naver active
                // its detached instance receives the call.
                if (googleMapFragment != null) {
                    googleMapFragment.clickMarker(v.getId());
                }
            }
        });

        destMarkerInfo = (LinearLayout) findViewById(ViewIds.destMarkerInfo);
        destMarkerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMapFragment != null) {
                    googleMapFragment.clickMarker(v.getId());
                }
            }
        });

        LinearLayout currentMarkerInfo = (LinearLayout) findViewById(ViewIds.currentMarkerInfo);
        currentMarkerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMapFragment != null) {
                    googleMapFragment.clickMarker(v.getId());
                }
            }
        });

        // The gimcheon target also restyles the three action buttons.
        if (!TextUtils.isEmpty(app.getConfig().getTarget()) && app.getConfig().getTarget().equals("gimcheon")) {
            this.startButton.setBackgroundResource(DrawableRes.permission_dart_check_btn);
            endActionButton.setBackgroundResource(DrawableRes.permission_dart_check_btn);
            arrivalActionButton.setBackgroundResource(DrawableRes.permission_dart_check_btn);
        }

        // Fresh instances are created every time this runs, replacing any earlier ones.
        googleMapFragment = new GoogleMapFragment(activity);
        naverMapFragment = new NaverMapFragment(activity);
    }

    private void showArrivedDialog(final boolean choiceDest) {
        // Sends the arrival message before stopping so it still carries the session id; choiceDest
        // selects the manual-arrival text, false the automatic text with the 20 m radius.
        sendTrackingMessage(4);
        this.stopTrackingSession();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(getString(StringRes.src_f_us_arrived))
                .setMessage(choiceDest ? getString(StringRes.src_f_us_arrived_message)
                        : getString(StringRes.src_f_us_arrived_inout_message, 20))
                .setPositiveButton(android.R.string.ok, null)
                .create();

        DialogUtils.show(activity, dialog);
    }

    private void sendTrackingMessage(int type) {
        // SafeReturnMessage is a subtype that also carries a destination; the start, stop and
        // arrival messages (1, 3 and 4) are sent from here, while type 2 is only built here and
        // sent by TrackingHandler.
        ReceiverMessage.ShareLocationMessage message;

        if (this.isShareLocation()) {
            message = new ReceiverMessage.ShareLocationMessage(deviceId);
        } else {
            message = new ReceiverMessage.SafeReturnMessage(deviceId);
        }
        message.setType(type);
        // Provider 1 means the current fix came from gps, 2 any other provider.
        message.setProvider(currentLocation.getProvider().equals("gps") ? 1 : 2);
        message.setSessionId(sessionId);
        // Devices returned by getTrackingShareDevice are listed as excluded receivers.
        message.setExcludeReceiverIdList(EmergencyDatabaseDao.getTrackingShareDevice(activity));

        // In share mode the start location carries the current coordinates with the start
        // accuracy; safe return sends the fixed start point.
        if (this.isShareLocation()) {
            logger.debug(">>>>>>>>>>> start startFullAddress " +  this.startAddress);
            message.setStartLocation(this.buildLocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude(), startAddress, startLocation.getAccuracy()));
        } else {
            message.setStartLocation(this.buildLocationInfo(startLocation.getLatitude(), startLocation.getLongitude(), startAddress, startLocation.getAccuracy()));
        }

        // The destination is sent with accuracy -1.0f and the full destination address.
        if (!this.isShareLocation()) {
            ReceiverMessage.SafeReturnMessage safeMsg = (ReceiverMessage.SafeReturnMessage) message;
            safeMsg.setDestLocation(this.buildLocationInfo(
                    destLocation.getLatitude(), destLocation.getLongitude(), destAddress, -1.0f));
        }

        // The current address starts as the start address; resolveAddressAndSend replaces it with
        // the geocoded one before sending.
        message.setCurrentLocation(this.buildLocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude(), startAddress, currentLocation.getAccuracy()));
        message.setStartTimestamp(startTimestamp);
        message.setDuration(SystemClock.elapsedRealtime() - startElapsed);
        // incrementAndGet gives 1, 2, 3 and so on within a session.
        message.setIdentity(this.messageIdentity.incrementAndGet());

        // Stored before sending so the retry loop can resend the latest message.
        lastMessage = message;

        if (type == 1 || type == 3 || type == 4) {
            logger.debug(">>>>>> send start/stop/arrived message.  this type " + type);
            resolveAddressAndSend(message);

            // After the start message the retry loop is armed at the service's tracking interval;
            // TrackingHandler re-arms it each time.
            if (type == 1) {
                handler.removeMessages(MESSAGE_RETRY);
                handler.sendEmptyMessageDelayed(MESSAGE_RETRY, UserMainService.getTrackingIntervalTime(context));
            }
        }

        // Drawing only happens during a session; startTrackingSession sets started before sending
        // the start message so its point is drawn too.
        if (started) {
            networkPointCount++;

            // When the first message of a session comes from a non-gps provider, the network line
            // is restarted without the start point.
            if (networkPointCount == 1 && message.getProvider() == 2) {
                networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
            }

            LatLng networkPoint = new LatLng(message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude());
            // A network fix since the last message (fuseState 1) gets this point appended to close
            // the segment, is drawn, then a fresh line begins; this is what splits the green line
            // into separate segments.
            if (fuseState == 1) {
                networkPolyline.add(networkPoint);

                if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                    googleMapFragment.googleMap.addPolyline(networkPolyline);
                } else {
                    naverMapFragment.addPolyline(networkPolyline, Color.GREEN);
                }

                networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
            }
            fuseState = 2;

            double lat = message.getCurrentLocation().getLatitude();
            double lng = message.getCurrentLocation().getLongitude();
            LatLng gpsPoint = new LatLng(lat, lng);
            // The red line gets every message position, regardless of provider.
            gpsPolyline.add(gpsPoint);

            if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                googleMapFragment.googleMap.addPolyline(gpsPolyline);
            } else {
                naverMapFragment.addPolyline(gpsPolyline, Color.RED);
            }
        }

        // Remaining distance is refreshed on each message, so the automatic arrival prompt is
        // checked at the tracking interval.
        updateMapView();

        if (!isShareLocation()) {
            updateRemainDistance();
        }
    }

    private ReceiverMessage.LocationInfo buildLocationInfo(double latitude, double longitude, String address, float accuracy) {
        ReceiverMessage.LocationInfo messageInfo = new ReceiverMessage.LocationInfo();
        messageInfo.setLatitude(latitude);
        messageInfo.setLongitude(longitude);
        messageInfo.setAddress(address);
        messageInfo.setAccuracy(accuracy);
        return messageInfo;
    }

    private void onDestinationSelected(UserDestinationFragment.Destination destination) {
        logger.debug(">>>>>>>>>> destinationSelected dest=" + destination.getFullAddress());

        // The camera is fitted to current position and destination even when the destination turns
        // out unchanged.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.boundCamera(new LatLng(destination.getLatitude(), destination.getLongitude()));
        } else {
            naverMapFragment.boundCamera(destination.getLatitude(), destination.getLongitude());
        }

        if (selectedDestination == null) {
            destSelectText.setVisibility(View.VISIBLE);
        }

        // A destination with identical coordinates is ignored after the camera move, leaving
        // distance and start button untouched.
        if (selectedDestination != null) {
            if (selectedDestination.getLatitude() == destination.getLatitude() &&
                    selectedDestination.getLongitude() == destination.getLongitude()) {

                logger.debug(">>>>>>>>>> selectedDestination "
                        + selectedDestination.getFullAddress() + " is same as "
                        + destination.getFullAddress());

                return;
            }
        }

        selectedDestination = destination;
        destAddress = selectedDestination.getFullAddress();
        destAddressText.setText(selectedDestination.getAddress());
        destSelectText.setText(selectedDestination.getAddress());

        // destLocation is a plain Location built from the destination, used for all distance
        // calculations.
        destLocation = new Location("");
        destLocation.setLatitude(selectedDestination.getLatitude());
        destLocation.setLongitude(selectedDestination.getLongitude());
        // Needs a current fix; selection paths are reachable only after GPS connects.
        totalDistance = currentLocation.distanceTo(destLocation);

        destListItem.setText(getString(StringRes.src_f_us_select_dest_distance, DistanceFormatter.formatDistance(totalDistance)));
        destListItem.setOvalColor(Color.RED);

        startButton.setEnabled(true);
        // selectingDest brackets updateMapView so the current-marker zoom mode does not override
        // the fitted bounds.
        selectingDest = true;
        updateMapView();
        selectingDest = false;

        activity.supportInvalidateOptionsMenu();
    }

    private void resetTracking() {
        // Returns the screen to the pre-session state: initialized true, markers and lines
        // cleared, message identity back to 0 and destination forgotten; started is left as it is.
        initialized = true;
        startItem.setOvalColor(null);
        currentItem.setOvalColor(null);
        destItem.setOvalColor(null);
        destListItem.setOvalColor(null);
        networkPointCount = 0;

        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.markerRelease();
        } else {
            naverMapFragment.markerRelease();
        }

        gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
        networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
        // Resetting to 0 makes the next session's first message identity 1 again.
        messageIdentity.set(0);

        selectLayout.setVisibility(View.VISIBLE);
        destItem.setVisibility(View.GONE);
        startItem.setVisibility(View.GONE);
        currentItem.setVisibility(View.GONE);

        destSelectText.setVisibility(View.GONE);
        destMarkerInfo.setVisibility(View.VISIBLE);
        endActionButton.setVisibility(View.GONE);
        arrivalActionButton.setVisibility(View.GONE);

        destListItem.setText(getString(StringRes.src_f_us_select_dest));
        destItem.setText(getString(StringRes.src_f_us_dest));

        destAddressText.setText(null);
        startAddressText.setText(null);
        destSelectText.setText(null);

        selectedDestination = null;
        startLocation = null;
        destLocation = null;
        startButton.setVisibility(View.VISIBLE);
        // updateMapView returns at once if GPS has not connected yet.
        this.updateMapView();

        // Replaying the radio listener re-syncs shareLocation, the destination list row and start
        // button with whichever type is currently checked.
        typeChangeListener.onCheckedChanged(selectTypeGroup, selectTypeGroup.getCheckedRadioButtonId());
        this.supportInvalidateOptionsMenu();
    }

    private void resolveAddressAndSend(ReceiverMessage.ShareLocationMessage shareMessage) {
        // The message is sent only after the async geocode of its current location returns; if the
        // callback never fires, that message is never sent.
        GeoUtils.getGeoLocationAddressAsync(activity,
                shareMessage.getCurrentLocation().getLatitude(),
                shareMessage.getCurrentLocation().getLongitude(),
                new GeoUtils.GeoAddressCallback() {
                    @Override
                    public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                        // The result is dropped when ActivityUtils.isSafe rejects both map
                        // fragments.
                        if (!ActivityUtils.isSafe(googleMapFragment) && !ActivityUtils.isSafe(naverMapFragment)) {
                            return;
                        }

                        // The geocoded address overwrites the placeholder start address in the
                        // message's current location.
                        ReceiverMessage.LocationInfo locationInfo = shareMessage.getCurrentLocation();
                        locationInfo.setAddress(geoAddress.address);
                        broadcastShareMessage(shareMessage);
                    }
                });
    }

    private void broadcastShareMessage(ReceiverMessage.ShareLocationMessage shareMsg) {
        // The start message leaves the current-address text alone, since startTrackingSession
        // already set it to the start address.
        if (shareMsg.getType() != 1) {
            currentAddressText.setText(MapHelper.getLocaleSimpleAddress(shareMsg.getCurrentLocation().getAddress()));
        }

        // The service action depends on the mode at send time, not on the message subtype.
        String action = isShareLocation() ?
                "com.lanravex.android.emergency.service.ACTION_SEND_SHARE_LOCATION_MESSAGE" :
                "com.lanravex.android.emergency.service.ACTION_SEND_SAFE_RETURN_MESSAGE";

        logger.debug(">>>>>>>>>>>>>>friend  sendShareLocationMessageProc " + shareMsg);

        Intent intent = new Intent(action);
        intent.putExtra("type", "normal");
        intent.putExtra("message", shareMsg);
        // receiverIds may still be null when the target branch of requestStart was used.
        intent.putExtra("receivers", receiverIds);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private void replaceMapFragment(boolean isInit) {
        // isInit true would create a new fragment; resume passes false, reusing the one built in
        // updateUi, and the tag names which provider is shown.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            if (isInit) {
                googleMapFragment = new GoogleMapFragment(activity);
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.mainFrame, googleMapFragment, "tag_map_google")
                    .commit();
        } else {
            if (isInit) {
                naverMapFragment = new NaverMapFragment(activity);
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.mainFrame, naverMapFragment, "tag_map_naver")
                    .commit();
        }
    }

    private void updateMapView() {
        logger.debug(">>>>>>>>> act showMap()");

        // Before GPS connects currentLocation may still be null, so nothing is drawn.
        if (!gpsConnected) {
            return;
        }

        LatLng currentPos = new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());

        // The destination is drawn only in safe-return mode with a chosen destination.
        LatLng destPos = null;
        if (!this.isShareLocation() && this.selectedDestination != null) {
            destPos = new LatLng(this.selectedDestination.getLatitude(), this.selectedDestination.getLongitude());
        }

        // Only the Google branch re-enables the my-location layer on each redraw.
        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.enableLocationLayer();
            googleMapFragment.setStartMarker(this.started, currentPos, destPos);
            googleMapFragment.setCurrentMarkerPos(currentPos);
        } else {
            naverMapFragment.setStartMarker(this.started, currentPos, destPos);
            naverMapFragment.setCurrentMarkerPos(currentPos);
        }

        logger.debug(">>>>>>>>>>>>>>>>> is started? " + this.started + " [point] current= " + currentPos + " dest= " + destPos);

        // With a destination the camera is left to the fitted bounds; without one it pans to the
        // current position each redraw.
        if (destPos != null) {
            if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                googleMapFragment.setDestPostion(destPos, this.selectedDestination.getAddress());
            } else {
                naverMapFragment.setDestPostion(destPos, this.selectedDestination.getAddress());
            }

        } else {
            if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                googleMapFragment.aniCamera(currentPos.latitude, currentPos.longitude);
            } else {
                naverMapFragment.aniCamera(currentPos.latitude, currentPos.longitude);
            }
        }

        // on the first location fix, center on the current position
        if (locationUpdateCount == 1) {
            if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                googleMapFragment.aniCamera(currentPos.latitude, currentPos.longitude);
            } else {
                naverMapFragment.aniCamera(currentPos.latitude, currentPos.longitude);
            }

        } else if (!selectingDest) {
            // After the first fix, current-marker mode zooms to the marker on every redraw except
            // during destination selection; the other two modes leave the camera alone here.
            if (this.moveCameraMode == ViewIds.moveCameraCurrentMarker) {
                if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
                    googleMapFragment.setZoomFromMarker();
                } else {
                    naverMapFragment.setZoomFromMarker();
                }
            }
        }
    }

    private void startTrackingSession() {
        // A partial wake lock keeps the CPU running during the session; stopTrackingSession
        // releases it.
        wakeUp = WakeLockUtils.createWakeUp(activity, PowerManager.PARTIAL_WAKE_LOCK, "wakeup_safereturn_fragment");
        // A new session id per start lets requestLocationSync ignore sync requests from earlier
        // sessions.
        sessionId = UuidUtils.getRandUUID().toLowerCase();

        // The start point is the current fix at this moment; geocoding it is synchronous and
        // blocks until the address returns.
        startLocation = currentLocation;
        startAddress = GeoUtils.getGeoLocationAddress(activity, startLocation.getLatitude(), startLocation.getLongitude()).address;
        String simpleAddress = MapHelper.getLocaleSimpleAddress(startAddress);
        startAddressText.setText(simpleAddress);
        currentAddressText.setText(simpleAddress);

        // Both clocks are captured together so message durations and the subtitle timer measure
        // from the same start.
        startTimestamp = System.currentTimeMillis();
        startElapsed = SystemClock.elapsedRealtime();

        startItem.setOvalColor(Color.BLUE);
        currentItem.setOvalColor(Color.YELLOW);
        destItem.setOvalColor(Color.RED);
        destListItem.setOvalColor(null);

        // started true with initialized false selects the running menu state.
        started = true;
        initialized = false;

        startButton.setEnabled(false);
        startButton.setVisibility(View.GONE);
        selectLayout.setVisibility(View.GONE);

        LatLng startPos = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());

        // Both lines begin at the start point; sendTrackingMessage may restart the network line if
        // the first message is not gps.
        gpsPolyline.add(startPos);
        networkPolyline.add(startPos);

        if (BaseActivity.defaultMapType == BaseActivity.MapType.GoogleMap) {
            googleMapFragment.setStartMarker(startPos.latitude, startPos.longitude, startAddressText.getText().toString());
            googleMapFragment.googleMap.addPolyline(gpsPolyline);
            googleMapFragment.googleMap.addPolyline(networkPolyline);
        } else {
            naverMapFragment.setStartMarker(startPos.latitude, startPos.longitude, startAddressText.getText().toString());
            naverMapFragment.addPolyline(gpsPolyline, Color.RED);
            naverMapFragment.addPolyline(networkPolyline, Color.GREEN);
        }
        updateMapView();

        destListItem.setVisibility(View.GONE);
        startItem.setVisibility(View.VISIBLE);
        currentItem.setVisibility(View.VISIBLE);

        // Starts the one-second subtitle timer, then sends the start message, which also arms the
        // retry loop.
        handler.sendEmptyMessage(MESSAGE_TRACKING);
        sendTrackingMessage(1);

        if (isShareLocation()) {
            destItem.setVisibility(View.GONE);
            destMarkerInfo.setVisibility(View.GONE);
            endActionButton.setVisibility(View.VISIBLE);
            arrivalActionButton.setVisibility(View.GONE);
        } else {
            destItem.setVisibility(View.VISIBLE);
            destMarkerInfo.setVisibility(View.VISIBLE);
            endActionButton.setVisibility(View.VISIBLE);
            arrivalActionButton.setVisibility(View.VISIBLE);

            // totalDistance is measured again from the start point, so progress is counted from
            // here rather than from selection time.
            totalDistance = currentLocation.distanceTo(destLocation);
            updateRemainDistance();
        }

        // Tells the service the session began; stopTrackingSession sends the matching finish
        // broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.lanravex.android.emergency.service.ACTION_BEGIN_SAFERETURN")
        );

        activity.supportInvalidateOptionsMenu();
    }

    private void startLocationTracker() {
        // An existing tracker is destroyed first so only one ever reports to this activity.
        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }

        // Starts the once-per-second debug text refresh; stopTrackingSession cancels it.
        handler.sendEmptyMessage(MESSAGE_DEBUG);
        locationTracker = new LocationTracker(activity, this);
        locationTracker.start();
    }

    private void stopTrackingSession() {
        // Leaves initialized false so the menu shows the ended state until requestRevert; the
        // fused-location timeout is not removed here.
        started = false;
        initialized = false;
        handler.removeMessages(MESSAGE_TRACKING);
        handler.removeMessages(MESSAGE_DEBUG);
        handler.removeMessages(MESSAGE_RETRY);

        // Releases the lock taken in startTrackingSession.
        WakeLockUtils.release(wakeUp);

        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }

        if (integrator != null) {
            integrator.stop();
            integrator = null;
        }

        // Clearing arrivalDialog lets the automatic arrival prompt appear again in a later
        // session.
        if (arrivalDialog != null && arrivalDialog.isShowing()) {
            arrivalDialog.dismiss();
        }
        arrivalDialog = null;

        // The finish broadcast is sent even when no session was running, for example from
        // destroy().
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.lanravex.android.emergency.service.ACTION_FINISH_SAFERETURN")
        );

        activity.supportInvalidateOptionsMenu();

        // Start is re-enabled, though its view was hidden at session start and reappears only
        // through resetTracking.
        startButton.setEnabled(true);
    }

    private void updateRemainDistance() {
        // Straight-line metres from the current fix to the destination.
        remainDistance = currentLocation.distanceTo(destLocation);

        // Example: total 1200 m, field remainDistance 400 m gives currentDistance 800 m travelled
        // and a local remainDistance of 400 m for the texts and the arrival test.
        double currentDistance = totalDistance - remainDistance;
        double remainDistance = totalDistance - currentDistance;

        destItem.setText(getString(StringRes.src_f_us_dest_distance, DistanceFormatter.formatDistance(totalDistance)));
        currentItem.setText(getString(StringRes.src_f_us_current_location_move_remain,
                DistanceFormatter.formatDistance(currentDistance), DistanceFormatter.formatDistance(remainDistance)));

        // Within 20 m of the destination the user is asked once whether they arrived; Yes sends
        // the arrival message and ends the session.
        if (remainDistance <= 20) {
            // A cancelled prompt stays assigned, so no further prompt appears until the session
            // ends.
            if (arrivalDialog == null) {
                AlertDialog confirmDialog = arrivalDialog = new AlertDialog.Builder(activity)
                        .setMessage(getString(StringRes.src_f_usr_confirm_arrive_destination))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showArrivedDialog(false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                DialogUtils.show(activity, confirmDialog);
            }
        }
    }

    /**
     * Runs all timed work for the activity on the thread of the Looper it was created on, reading
     * the activity through a weak reference.
     */
    private static class TrackingHandler extends Handler {
        private final WeakReference<FriendUserSafeReturnAct> activityRef;

        private TrackingHandler(FriendUserSafeReturnAct act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message message) {
            FriendUserSafeReturnAct act = activityRef.get();
            // Messages are ignored once the activity is collected or finishing, and are not
            // rescheduled.
            if (act != null && !act.activity.isFinishing()) {
                int what = message.what;
                if (what == MESSAGE_TRACKING) {
                    String durationFormat = DateUtils.getDurationFormat(SystemClock.elapsedRealtime() - act.startElapsed);
                    act.activity.getSupportActionBar().setSubtitle(durationFormat);
                    // Reschedules itself every 1000 ms until stopTrackingSession removes it.
                    sendEmptyMessageDelayed(MESSAGE_TRACKING, 1000L);
                } else if (what == MESSAGE_DEBUG) {
                    // Requires locationTracker to exist while this loop runs; stopTrackingSession
                    // removes this message before destroying the tracker.
                    act.statusText.setText(act.locationTracker.getDebugText());
                    sendEmptyMessageDelayed(MESSAGE_DEBUG, 1000L);
                } else if (what == MESSAGE_RETRY) {
                    // Builds and draws a fresh type-2 message, which also replaces lastMessage.
                    act.sendTrackingMessage(2);
                    // Rewrites the start location (current coordinates when sharing, the start
                    // point otherwise) with the start address and accuracy before sending.
                    act.lastMessage.setStartLocation(act.buildLocationInfo(
                            (act.isShareLocation() ? act.currentLocation : act.startLocation).getLatitude(),
                            (act.isShareLocation() ? act.currentLocation : act.startLocation).getLongitude(),
                            act.startAddress, act.startLocation.getAccuracy()));
                    act.resolveAddressAndSend(act.lastMessage);
                    // Re-arms itself at the service's tracking interval; requestLocationSync can
                    // fire it early.
                    act.handler.sendEmptyMessageDelayed(MESSAGE_RETRY, UserMainService.getTrackingIntervalTime(act));
                } else if (what == MESSAGE_FUSED_LOCATION_TIMEOUT) {
                    logger.debug("last fused location timeout >>>>> " + act.locationTracker.getLastFusedLocation());
                    // Only a non-null last fused location is fed in, as a network-source fix; no
                    // retry is scheduled if it is null.
                    if (act.locationTracker.getLastFusedLocation() != null) {
                        act.OnLocationTrackerChanged(act.locationTracker.getLastFusedLocation(), 1);
                    }
                }
            }
        }
    }

    /**
     * Google Maps view for the activity; the activity drives it through these methods and
     * onMapReady calls back into the activity's init().
     */
    public static class GoogleMapFragment extends Fragment
            implements
            OnMapReadyCallback,
            GoogleMap.OnMapLoadedCallback,
            GoogleMap.OnMapClickListener,
            GoogleMap.OnMarkerClickListener {
        private GoogleMap googleMap;
        private com.google.android.gms.maps.model.Marker currentMarker;
        private com.google.android.gms.maps.model.Marker destMarker;
        private com.google.android.gms.maps.model.Marker startMarker;
        private com.google.android.gms.maps.model.Marker fuseMarker;
        private View mapView;
        /**
         * Kept so markerRelease can re-add the current marker after googleMap.clear().
         */
        private MarkerOptions currentMarkerOptions;
        private FriendUserSafeReturnAct activity;

        /**
         * Used when the framework re-creates the fragment; activity stays null on that path.
         */
        public GoogleMapFragment() {
        }

        public GoogleMapFragment(FriendUserSafeReturnAct activity) {
            this.activity = activity;
        }

        /**
         * Needs currentMarker to exist, which it does once any fix has been shown.
         */
        public void boundCamera(LatLng destPos) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            bounds.include(currentMarker.getPosition());
            bounds.include(destPos);
            this.boundCamera(bounds);
        }

        public void boundCamera(LatLngBounds.Builder bounds) {
            // Padding comes from MapHelper based on the fragment's view, so the bounds are fitted
            // inside it with an animation.
            int padding = MapHelper.getPadding(activity, getView());
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
            this.googleMap.animateCamera(cu);
        }

        public void setCurrentMarker(boolean isStarted, BitmapDescriptor gpsIcon) {

            logger.debug(">>>>>>> google setCurrentMarker2 " + currentMarker);

            // isStarted receives the caller's changed flag; when true the marker is rebuilt with
            // the same position, title and snippet but the new icon, and the options are kept for
            // markerRelease.
            if (currentMarker != null && isStarted) {
                currentMarkerOptions = new MarkerOptions()
                        .position(currentMarker.getPosition())
                        .title(currentMarker.getTitle())
                        .snippet(currentMarker.getSnippet())
                        .icon(gpsIcon)
                        .zIndex(1.0f);

                currentMarker.remove();
                currentMarker = googleMap.addMarker(currentMarkerOptions);
            }
        }

        /**
         * Does nothing until the map is ready; later calls only move the marker and keep its
         * existing icon.
         */
        public void setCurrentMarker(double lat, double lng, BitmapDescriptor gpsIcon) {
            if (googleMap != null) {
                if (currentMarker != null) {
                    logger.debug(">>>>>> google setCurrentMarker " + currentMarker.getPosition());
                }

                if (currentMarker == null) {
                    LatLng networkPoint = new LatLng(lat, lng);
                    currentMarkerOptions = new MarkerOptions()
                            .position(networkPoint)
                            .title(getString(StringRes.src_f_us_current_location))
                            .icon(gpsIcon)
                            .zIndex(1.0f);

                    currentMarker = googleMap.addMarker(currentMarkerOptions);
                } else {
                    currentMarker.setPosition(new LatLng(lat, lng));
                }
            }
        }

        private void enableLocationLayer() {
            if (this.googleMap == null) {
                return;
            }

            int check;
            check = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (check != PackageManager.PERMISSION_GRANTED) {
                check = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // Turns on the my-location button and layer whenever the map is ready.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            this.googleMap.setMyLocationEnabled(true);
        }

        public void aniCamera(double lat, double lng) {
            logger.debug(">>>>>>>>>>>>>> aniCamera lat : " + lat + " lon : " + lng);
            if (this.googleMap == null) {
                return;
            }
            // Centers on the point at zoom 14 with animation; does nothing before the map is
            // ready.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14.0f);
            googleMap.animateCamera(update);
        }

        public void clearDestMarker() {
            if (destMarker != null) {
                destMarker.remove();
                destMarker = null;
            }
        }

        public void clickMarker(int id) {
            if (id == ViewIds.startMarkerInfo) {
                if (startMarker != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLng(startMarker.getPosition());
                } else if (id == ViewIds.currentMarkerInfo) {
                    if (currentMarker != null) {
                        CameraUpdate update = CameraUpdateFactory.newLatLng(currentMarker.getPosition());
                    } else if (id == ViewIds.destMarkerInfo) {
                        if (destMarker != null) {
                            CameraUpdate update = CameraUpdateFactory.newLatLng(destMarker.getPosition());
                        }
                    }
                }
            }
        }

        public void markerRelease() {
            if (googleMap == null) {
                return;
            }

            // clear() removes every marker and polyline on the map, so the fields are nulled to
            // match.
            googleMap.clear();

            if (startMarker != null) {
                startMarker = null;
            }

            if (destMarker != null) {
                destMarker = null;
            }

            // The current marker is re-added from its last options so the user's position stays
            // visible after a reset.
            if (currentMarkerOptions != null) {
                currentMarker = googleMap.addMarker(currentMarkerOptions);
            }
        }

        @Override
        public void onMapClick(LatLng point) {
            // Map taps choose a destination only in safe-return mode before a session, after GPS
            // connects and while the start button is shown.
            if (activity.isShareLocation() || activity.started) return;
            if (!activity.gpsConnected) return;
            if (activity.startButton.getVisibility() == View.GONE) return;

            UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();
            destination.setAlias(getString(StringRes.src_f_us_direct_select));
            // Reverse geocoding runs synchronously on the tap before the destination is built.
            destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, point.latitude, point.longitude).address);
            destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
            destination.setLatitude(point.latitude);
            destination.setLongitude(point.longitude);
            activity.onDestinationSelected(destination);
        }

        @Override
        public void onMapLoaded() {
            float density = this.activity.getResources().getDisplayMetrics().density;
        }

        /**
         * The destination marker is created once, then moved and retitled.
         */
        public void setDestPostion(LatLng destLatlng, String address) {
            if (destMarker == null) {
                destMarker = googleMap.addMarker(new MarkerOptions()
                        .position(destLatlng)
                        .title(getString(StringRes.src_f_us_dest))
                        .snippet(address)
                        .icon(MapHelper.getMarkerIcon(Color.RED)));
            } else {
                destMarker.setPosition(destLatlng);
                destMarker.setTitle(getString(StringRes.src_f_us_dest));
                destMarker.setSnippet(address);
            }
        }

        /**
         * Grey marker for the estimated position; created once, then moved.
         */
        public void setFuseMarker(LatLng pos) {
            if (fuseMarker == null) {
                fuseMarker = googleMap.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(getString(StringRes.src_f_us_guess_current_location))
                        .icon(MapHelper.getMarkerIcon("#c1c1c1")));
            } else {
                fuseMarker.setPosition(pos);
            }
        }

        public void setStartMarker(boolean isStarted, LatLng currentLatlng, LatLng destLatlang) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            boolean sharing = activity.isShareLocation();

            if (isStarted) {
                if (this.startMarker != null) {
                    LatLng startLatlng = this.startMarker.getPosition();
                    bounds.include(startMarker.getPosition());
                }

                bounds.include(currentLatlng);

                if (!sharing && destLatlang != null) {
                    bounds.include(destLatlang);
                }
            } else {
                bounds.include(currentLatlng);

                if (!sharing) {
                    if (destLatlang != null) {
                        bounds.include(destLatlang);
                    }
                }
            }
        }

        public void releaseFuse() {
            if (fuseMarker != null) {
                fuseMarker.remove();
                fuseMarker = null;
            }
        }

        /**
         * Replaces any earlier start marker with a blue one at the given point, titled as the
         * start point with the address as snippet.
         */
        public void setStartMarker(double lat, double lng, String address) {
            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }

            startMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(getString(StringRes.src_f_us_start_point))
                    .snippet(address)
                    .icon(MapHelper.getMarkerIcon(Color.BLUE)));
        }

        public void setCurrentMarkerPos(LatLng pos) {
            if (currentMarker != null) {
                // Only moves an existing marker; the first current marker is created from
                // OnLocationTrackerChanged.
                this.setCurrentMarker(pos.latitude, pos.longitude, this.activity.currentGpsIcon);
            }
        }

        public void setZoom(double lat, double lng) {
            // MapHelper performs the zoom on googleMap.
            MapHelper.zoomPosition(this.googleMap, lat, lng);
        }

        public void setZoomFromMarker() {
            if (currentMarker != null) {
                setZoom(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.mapView = inflater.inflate(LayoutRes.fragment_googlemap_default, container, false);
            // The SupportMapFragment is a child declared in the inflated layout and delivers the
            // map asynchronously to onMapReady.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map);
            mapFragment.getMapAsync(this);
            return this.mapView;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // The camera first moves to a fixed default position at zoom 13 before any fix is
            // known.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(37.51936, 126.9006336), 13.0f);
            googleMap.moveCamera(update);
            this.googleMap = googleMap;

            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            this.googleMap.getUiSettings().setCompassEnabled(true);

            googleMap.setOnMapClickListener(this);
            googleMap.setOnMapLoadedCallback(this);
            googleMap.setOnMarkerClickListener(this);

            enableLocationLayer();

            // Calling init() last ensures googleMap is set before tracking starts and menu values
            // are restored.
            this.activity.init();
        }

        @Override
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
            // Only the current marker reacts: its address is geocoded asynchronously and shown as
            // the info-window snippet.
            if (marker.equals(currentMarker)) {
                final LatLng position = currentMarker.getPosition();

                GeoUtils.getGeoLocationAddressAsync(this.activity,
                        position.latitude,
                        position.longitude,
                        new GeoUtils.GeoAddressCallback() {
                            @Override
                            public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                                if (!ActivityUtils.isSafe(GoogleMapFragment.this)) {
                                    return;
                                }

                                // The snippet is applied only if the reply is for the same
                                // coordinates that were requested.
                                if (position.latitude == latitude &&
                                        position.longitude == longitude) {
                                    if (currentMarker != null) {
                                        currentMarker.setSnippet(MapHelper.getLocaleSimpleAddress(geoAddress.address));
                                        currentMarker.showInfoWindow();
                                    }
                                }
                            }
                        });
            }
            // Returning false lets the map apply its default marker-click behaviour as well.
            return false;
        }
    }

    /**
     * Naver Maps view for the activity, mirroring GoogleMapFragment's methods; it detaches markers
     * with setMap(null) and keeps drawn polylines in overlays.
     */
    public static class NaverMapFragment extends BaseUserFragment
            implements com.naver.maps.map.OnMapReadyCallback,
            NaverMap.OnMapClickListener {
        private static final Logger logger3 = Logger.getLogger(ReceiverMainMapActivity.NaverMapFragment.class);
        private final int initialMode = 2;
        private final ArrayList routePoints = new ArrayList<>();
        /**
         * Every polyline drawn by addPolyline, so markerRelease can remove them all.
         */
        private final List<PolylineOverlay> overlays = new ArrayList<>();
        private Marker startMarker;
        private Marker currentMarker;
        private Marker destMarker;
        private Marker extraMarker;
        private Marker fuseMarker;
        private ReceiverMainFragment.ShareLocationData receiverMessage;
        private NaverMapFragmentBinding binding;
        private FusedLocationSource locationSource;
        private NaverMap naverMap;
        private FriendUserSafeReturnAct activity;
        private View rootView;
        private double zoomLevel = 15.0d;
        private PolylineOverlay gpsLine;
        private PolylineOverlay networkLine;

        public NaverMapFragment() {
        }

        /**
         * The activity is cast to FriendUserSafeReturnAct, so only that activity can pass itself
         * here.
         */
        public NaverMapFragment(Activity activity) {
            logger3.debug(">>>>>>> naver. UserNaverMapFragment");
            this.activity = (FriendUserSafeReturnAct) activity;
        }

        private com.naver.maps.geometry.LatLng toNaverLatLng(double lat, double lng) {
            return new com.naver.maps.geometry.LatLng(lat, lng);
        }

        private void setLocationButton(boolean isVisible) {
            naverMap.getUiSettings().setLocationButtonEnabled(isVisible);
        }

        /**
         * Detaches every marker and polyline from the map; the Marker objects are kept, and
         * setDestPostion reuses destMarker.
         */
        private void markerRelease() {
            if (startMarker != null) {
                startMarker.setMap(null);
            }

            if (currentMarker != null) {
                currentMarker.setMap(null);
            }

            if (extraMarker != null) {
                extraMarker.setMap(null);
            }

            if (destMarker != null) {
                destMarker.setMap(null);
            }

            if (fuseMarker != null) {
                fuseMarker.setMap(null);
            }

            for (PolylineOverlay o : overlays) {
                if (o != null)
                    o.setMap(null);
            }
            overlays.clear();
        }

        /**
         * Returns a click listener that opens an info window with the given text for the marker.
         */
        private Overlay.OnClickListener createInfoClick(String message, Marker marker) {
            return (Overlay overlay) -> showInfoWindow(message, marker, overlay);
        }

        private boolean showInfoWindow(String message, Marker marker, @NonNull Overlay overlay) {
            MapHelper.createInfoWindow(message, marker, activity);
            // Returning false reports the click as not consumed.
            return false;
        }

        public void boundCamera(double lat, double lng) {
            int padding = MapHelper.getPadding(activity, this.getView());

            // The fitted bounds span the activity's current location and the given point, animated
            // with easing.
            com.naver.maps.geometry.LatLng startPos = new com.naver.maps.geometry.LatLng(activity.currentLocation.getLatitude(), activity.currentLocation.getLongitude());
            com.naver.maps.geometry.LatLng destPos = new com.naver.maps.geometry.LatLng(lat, lng);

            com.naver.maps.geometry.LatLngBounds.Builder bounds = new com.naver.maps.geometry.LatLngBounds.Builder();
            bounds.include(startPos);
            bounds.include(destPos);

            naverMap.moveCamera(com.naver.maps.map.CameraUpdate.fitBounds(bounds.build(), padding).animate(CameraAnimation.Easing));
        }

        public void addPolyline(PolylineOptions polylineOptions, int color) {
            List<com.naver.maps.geometry.LatLng> coordList = MapHelper.googleToNaverLatLngList(polylineOptions.getPoints());
            logger3.debug(">>>>>> add line " + coordList);

            // Lines with fewer than three points are not drawn; example: the start point plus one
            // fix gives two points and nothing appears. Each draw adds a new overlay, and earlier
            // ones stay until markerRelease.
            if (coordList.size() > 2) {
                PolylineOverlay o = new PolylineOverlay();
                o.setWidth(10);
                o.setColor(color);
                o.setCoords(coordList);
                o.setMap(naverMap);
                overlays.add(o);
            }
        }

        /**
         * Scrolls to the point with easing and keeps the current zoom level.
         */
        public void aniCamera(double lat, double lng) {
            logger3.debug(">>>>>>> naver aniCamera ");
            com.naver.maps.geometry.LatLng pos = new com.naver.maps.geometry.LatLng(lat, lng);
            com.naver.maps.map.CameraUpdate cameraUpdate = com.naver.maps.map.CameraUpdate.scrollTo(pos).animate(CameraAnimation.Easing);
            naverMap.moveCamera(cameraUpdate);
        }

        public void setZoom(double lat, double lng) {
            com.naver.maps.geometry.LatLng pos = new com.naver.maps.geometry.LatLng(lat, lng);
            com.naver.maps.map.CameraUpdate cameraUpdate = com.naver.maps.map.CameraUpdate.scrollTo(pos).animate(CameraAnimation.Easing);
            naverMap.moveCamera(cameraUpdate);
        }

        public void setZoomFromMarker() {
            if (currentMarker != null) {
                setZoom(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude);
            }
        }

        /**
         * False before onMapReady; otherwise the map's location-button setting.
         */
        public boolean isMyLocationButton() {
            if (naverMap == null) {
                return false;
            }
            return naverMap.getUiSettings().isLocationButtonEnabled();
        }

        public void setCurrentLocation() {
            setZoom(activity.currentLocation.getLatitude(), activity.currentLocation.getLongitude());
        }

        public void setCurrentMarkerPos(LatLng pos) {
            // Unlike the Google version, this always creates a marker, even if none existed.
            setCurrentMarker(pos.latitude, pos.longitude, this.activity.currentGpsIcon);
        }


        /**
         * isStarted receives the caller's changed flag; the marker is re-iconed only when it
         * exists and the flag is true.
         */
        public void setCurrentMarker(boolean isStarted, LocationTracker.GpsStatus gpsIcon) {
            logger3.debug(">>>>>>>>>>> naver setCurrentMarker2 " + currentMarker);

            if (currentMarker != null && isStarted) {
                if (gpsIcon == LocationTracker.GpsStatus.Connected) {
                    currentMarker.setIcon(OverlayImage.fromResource(DrawableRes.ic_gps_connected));
                } else {
                    currentMarker.setIcon(OverlayImage.fromResource(DrawableRes.ic_gps_disconnected));
                }
            }
        }

        public void setCurrentMarker(double lat, double lng, BitmapDescriptor currentGpsIcon) {
            // Each call detaches the old marker and attaches a new one at the position.
            if (currentMarker != null) {
                currentMarker.setMap(null);
            }

            currentMarker = new Marker();
            currentMarker.setPosition(toNaverLatLng(lat, lng));
            currentMarker.setMap(naverMap);

            // The icon is chosen by reference comparison with the activity's connectedIcon.
            if (currentGpsIcon == activity.connectedIcon) {
                currentMarker.setIcon(OverlayImage.fromResource(DrawableRes.ic_gps_connected));
            } else {
                currentMarker.setIcon(OverlayImage.fromResource(DrawableRes.ic_gps_disconnected));
            }
        }

        public void setDestPostion(LatLng destPos, String address) {
            logger3.debug(">>>>>>>>>> setDestPostion " + destPos.toString() + ", address :" + address);
            com.naver.maps.geometry.LatLng naverDestPos = toNaverLatLng(destPos.latitude, destPos.longitude);

            // Reuses the destMarker created in onMapReady: detach, move, restyle red, re-attach,
            // and set its info text to the destination label and address.
            destMarker.setMap(null);
            destMarker.setPosition(naverDestPos);
            destMarker.setIcon(MarkerIcons.BLACK);
            destMarker.setIconTintColor(Color.RED);
            destMarker.setMap(naverMap);

            Overlay.OnClickListener listener = createInfoClick(getString(StringRes.src_f_us_dest) + " : " + address, destMarker);
            destMarker.setOnClickListener(listener);
        }

        public void setStartMarker(boolean isStarted, LatLng currentPos, LatLng destPos) {
        }

        public void setStartMarker(double lat, double lng, String title) {
            // Replaces any earlier start marker with a new blue one whose info window shows the
            // start-point label.
            if (startMarker != null) {
                startMarker.setMap(null);
            }

            startMarker = new Marker();
            startMarker.setPosition(new com.naver.maps.geometry.LatLng(lat, lng));
            startMarker.setIcon(MarkerIcons.BLACK);
            startMarker.setIconTintColor(Color.BLUE);
            startMarker.setMap(naverMap);

            Overlay.OnClickListener listener = createInfoClick(getString(StringRes.src_f_us_start_point), startMarker);
            startMarker.setOnClickListener(listener);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = NaverMapFragmentBinding.inflate(inflater, container, false);
            rootView = binding.getRoot();

            FragmentManager fm = getChildFragmentManager();
            // If the layout has no Naver MapFragment, one is created and added to that container.
            MapFragment mapFragment = (MapFragment) fm.findFragmentById(ViewIds.naver_map_fragment);
            if (mapFragment == null) {
                logger3.error("네이버 맵 프래그먼트를 찾을 수 없습니다");
                mapFragment = MapFragment.newInstance();
                getChildFragmentManager().beginTransaction().add(ViewIds.naver_map_fragment, mapFragment).commit();
            }

            networkLine = new PolylineOverlay();
            gpsLine = new PolylineOverlay();

            mapFragment.getMapAsync(this);
            // FusedLocationSource is built with this fragment and request code 1011 and set on the
            // map in onMapReady.
            this.locationSource = new FusedLocationSource(this, 1011);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            binding = null;
            // Stops location following when the view goes; naverMap must already have been
            // delivered.
            this.naverMap.setLocationTrackingMode(LocationTrackingMode.None);
        }

        @Override
        public void onMapClick(@NonNull PointF pointF, @NonNull com.naver.maps.geometry.LatLng latLng) {
            // Same tap rules as the Google fragment: safe return only, before a session, after GPS
            // connects and while start is shown.
            if (activity.isShareLocation() || activity.started) return;
            if (!activity.gpsConnected) return;
            if (activity.startButton.getVisibility() == View.GONE) return;

            UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();
            destination.setAlias(getString(StringRes.src_f_us_direct_select));
            destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, latLng.latitude, latLng.longitude).address);
            destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
            destination.setLatitude(latLng.latitude);
            destination.setLongitude(latLng.longitude);
            activity.onDestinationSelected(destination);
        }

        @Override
        public void onMapReady(@NonNull NaverMap naverMap) {
            logger3.debug(">>>>>>>>>> naver main onMapReady");

            // The fused location source drives the map's own location display and Follow mode.
            if (this.locationSource != null) {
                naverMap.setLocationSource(this.locationSource);
            }

            naverMap.setIndoorEnabled(true);

            UiSettings uiSettings = naverMap.getUiSettings();
            // The built-in controls are turned off; the separate LocationButtonView below is bound
            // to this map instead.
            uiSettings.setLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setScaleBarEnabled(false);
            uiSettings.setZoomControlEnabled(false);

            this.naverMap = naverMap;
            // The map is stored before any activity call, so methods reached from init() can use
            // it.
            naverMap.setLocationTrackingMode(LocationTrackingMode.Follow);

            this.zoomLevel = this.naverMap.getCameraPosition().zoom;

            LocationButtonView locationButton = (LocationButtonView) rootView.findViewById(ViewIds.naver_location_button);
            locationButton.setMap(naverMap);
            locationButton.setVisibility(View.VISIBLE);

            this.naverMap.setOnMapClickListener(this);

            // Unattached markers are created up front; setDestPostion and clearDestMarker use
            // destMarker without a null check.
            startMarker = new Marker();
            destMarker = new Marker();
            currentMarker = new Marker();
            extraMarker = new Marker();

            // init() comes last so the map and markers exist before tracking starts.
            this.activity.init();
        }

        @Override
        public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus status) {

        }

        public void releaseFuse() {
            // Detaches the marker but keeps the reference; setFuseMarker replaces it later.
            if (fuseMarker != null) {
                fuseMarker.setMap(null);
            }
        }

        public void setFuseMarker(LatLng pos) {
            // Replaces any earlier estimate marker with a new grey one.
            if (this.fuseMarker != null) {
                this.fuseMarker.setMap(null);
            }

            this.fuseMarker = new Marker();
            this.fuseMarker.setPosition(toNaverLatLng(pos.latitude, pos.longitude));
            this.fuseMarker.setIcon(MarkerIcons.BLACK);
            this.fuseMarker.setIconTintColor(Color.parseColor("#c1c1c1"));
            this.fuseMarker.setMap(naverMap);
        }

        public void changeMap(ReceiverMainFragment.ShareLocationData data) {
            if (this.naverMap == null) {
                return;
            }

            com.naver.maps.geometry.LatLngBounds.Builder boundsBuilder = new com.naver.maps.geometry.LatLngBounds.Builder();
            ReceiverMessage.LocationInfo locationInfo;

            // A start message (type 1) is shown at its start location, any other type at its
            // current location; a message without that location is skipped.
            if (data.getType() == 1) {
                locationInfo = data.getStartLocation();
            } else {
                locationInfo = data.getCurrentLocation();
            }

            if (locationInfo == null) {
                logger3.error("location is null.");
                return;
            }

            com.naver.maps.geometry.LatLng pos = new com.naver.maps.geometry.LatLng(locationInfo.getLatitude(), locationInfo.getLongitude());
            // A new yellow marker is created only when none exists; an existing one is detached
            // and re-attached below with the new position.
            boolean isCreate = currentMarker == null;

            if (isCreate) {
                currentMarker = new Marker();
                currentMarker.setPosition(pos);
                currentMarker.setIcon(MarkerIcons.BLACK);
                currentMarker.setIconTintColor(Color.YELLOW);
                currentMarker.setMap(naverMap);
                Overlay.OnClickListener listener = createInfoClick(getString(StringRes.src_a_rmm_current_location), currentMarker);
                currentMarker.setOnClickListener(listener);
            } else {
                currentMarker.setMap(null);
            }

            // Distance from the stored receiverMessage's start to this location, or 0.0 when none
            // is stored.
            double dist = receiverMessage != null
                    ? GeoUtils.distance(receiverMessage.getStartLocation().getLatitude(),
                    receiverMessage.getStartLocation().getLongitude(),
                    locationInfo.getLatitude(),
                    locationInfo.getLongitude()) : 0.0;

            // The address comes from the message, then from the database row for this message's
            // seq, then from an async geocode.
            String address = locationInfo.getAddress();
            if (address == null) {

                address = EmergencyDatabaseDao.getSafeReturnMessageCurrentLocationAddress(activity, data.getSeq());

                if (address == null) {
                    synchronized (data) {
                        // The async result updates the marker's info text and stores the address
                        // for this seq, but only if the reply matches the requested position.
                        GeoUtils.getGeoLocationAddressAsync(activity,
                                pos.latitude,
                                pos.longitude,
                                new GeoUtils.GeoAddressCallback() {
                                    @Override
                                    public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress geoAddress) {
                                        if (!ActivityUtils.isSafe(NaverMapFragment.this)) {
                                            return;
                                        }

                                        if (currentMarker == null) {
                                            return;
                                        }

                                        com.naver.maps.geometry.LatLng responseCoord = new com.naver.maps.geometry.LatLng(latitude, longitude);

                                        if (MapHelper.positionEqualsForNaverMap(pos, responseCoord)) {
                                            String title = getString(StringRes.src_a_rmm_current_location_message,
                                                    geoAddress.address == null ? "" : MapHelper.getLocaleSimpleAddress(geoAddress.address),
                                                    DateUtils.getDurationFormat(data.getDuration()), DistanceFormatter.formatDistance(dist));
                                            Overlay.OnClickListener listener = createInfoClick(title, currentMarker);
                                            currentMarker.setOnClickListener(listener);

                                            EmergencyDatabaseDao.updateReceiverSafeReturnMessageCurrentLocationAddress(activity, geoAddress.address, data.getSeq());
                                        }
                                    }
                                });
                    }
                }
            }

            // The title is set at once with an empty address when none is known yet; the geocode
            // callback may replace it later.
            String title = getString(StringRes.src_a_rmm_current_location_message,
                    address == null ? "" : MapHelper.getLocaleSimpleAddress(address),
                    DateUtils.getDurationFormat(data.getDuration()), DistanceFormatter.formatDistance(dist));
            currentMarker.setPosition(pos);
            currentMarker.setIcon(MarkerIcons.BLACK);
            currentMarker.setIconTintColor(Color.YELLOW);
            currentMarker.setMap(naverMap);
            currentMarker.setOnClickListener(createInfoClick(title, currentMarker));

            boundsBuilder.include(pos);

            if (startMarker != null) {
                boundsBuilder.include(startMarker.getPosition());
            }

            if (destMarker != null) {
                boundsBuilder.include(destMarker.getPosition());
            }
        }

        /**
         * Only detaches the marker; the object stays for reuse by setDestPostion.
         */
        public void clearDestMarker() {
            if (destMarker != null) {
                destMarker.setMap(null);
            }
        }

    }
}
