/*
 * Runs one map screen where the user either shares their live location or makes a safe-return trip
 * to a chosen destination, with start, current and destination markers. Location fixes come in
 * through the LocationTracker callbacks and update currentLocation, the markers and the camera.
 * After requestStart fetches the receiver list over HTTP, startSafeReturn begins a session, and
 * sendStateMessage builds ShareLocationMessage objects that are sent out as local broadcasts. A
 * Handler that holds the fragment weakly runs four jobs keyed by message code: the elapsed-time
 * subtitle, tracker status text, a 30-second resend, and a fallback to the last fused fix.
 * onMapReady starts the tracker, updateCamera does nothing until the first fix sets gpsConnected,
 * and stopSafeReturn, resetState and close undo the session and the map state.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.SearchPlaceDaumActivity;
import com.lanravex.android.emergency.activity.user.UserDestinationFragment.Destination;
import com.lanravex.android.emergency.mqtt.message.OrderedJsonMessageIntegrator;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage.ShareLocationMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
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

import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapsInitializer;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.http.HttpRequest;
import app.http.HttpRequestOptions;

import app.util.LocationTracker;
import app.util.LocationTracker.GpsStatus;

import org.apache.log4j.Logger;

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

/**
 * The fragment is itself the map click, marker-click and map-loaded listener, registered in
 * onMapReady. It is also the LocationTracker listener, passed to the tracker in startTracker.
 */
public class SafeReturnFragment2 extends Fragment implements View.OnClickListener, OnMapReadyCallback, OnMapClickListener,
    LocationTracker.LocationListener, OnMapLoadedCallback, OnMarkerClickListener {
    private static final Logger LOGGER = Logger.getLogger(SafeReturnFragment2.class);

    /**
     * 30 seconds as milliseconds (30000). It is the delay before the first periodic resend after a
     * start message, and the interval at which handler code 3 reschedules itself.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(30L, TimeUnit.SECONDS);

    /**
     * Set in onCreateView by casting getActivity(). Most methods and the handler dereference it
     * without a null check, so they assume the view has been created.
     */
    private UserMainActivity activity;

    private EmergencyApplication appContext;

    private View rootView;

    /**
     * A random lowercase UUID created in startSafeReturn and set to null in stopSafeReturn. Every
     * message carries it, and requestLocationSync accepts a sync request only when the request's
     * id equals it.
     */
    private String sessionId;

    /**
     * Message codes: 1 updates the elapsed-time subtitle, 2 refreshes the tracker status text, 3
     * resends a periodic message, and 4 is the fallback for when no fix has arrived.
     */
    private final Handler handler = new SafeReturnHandler(this);

    /**
     * Partial wake lock taken in startSafeReturn. It is released in stopSafeReturn and in
     * onDestroyView.
     */
    private WakeLockUtils.WakeLockHolder wakeUpHandle;

    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private PlaceAutocompleteFragment placeAutocompleteFragment;

    private LocationTracker locationTracker;

    private BitmapDescriptor disconnectedGpsIcon;
    private BitmapDescriptor connectedGpsIcon;
    /**
     * currentGpsIcon always refers to one of the two descriptors above. OnLocationTrackerGpsStatus
     * compares it with equals to tell whether the marker icon has to be swapped.
     */
    private BitmapDescriptor currentGpsIcon;

    /**
     * Options objects that keep adding points. Each googleMap.addPolyline call draws a new
     * polyline from every point added so far, and the options are replaced with fresh ones to
     * start a new line.
     */
    private PolylineOptions gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
    private PolylineOptions networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();

    private ProgressDialog progressDialog;

    /**
     * Filled in requestStart's success callback as "receiverId_publishId" strings, for example
     * "r1" and "p9" give "r1_p9". The list goes out with every broadcast as the "receivers" extra.
     */
    private String[] receiverIds;

    /**
     * The elapsed-realtime clock gives the duration sent in messages and shown in the subtitle.
     * startTimestamp is the wall-clock start time sent as-is.
     */
    private long startElapsedTime;
    private long startTimestamp;
    /**
     * Counts the messages built while started. A first message with a non-GPS provider restarts
     * the network polyline. resetState sets it back to 0.
     */
    private long sendCount;

    /**
     * Set only by the radio-group listener: false when the safe-return option is checked, true for
     * any other option.
     */
    private boolean shareLocation;

    private TextView statusView;
    private ItemDividerView startView;
    private ItemDividerView destListView;
    private ItemDividerView destView;
    private ItemDividerView currentView;
    private RadioGroup typeRadioGroup;
    private RadioGroup.OnCheckedChangeListener typeCheckListener;
    private LinearLayout selectLayout;
    private Button destSelectButton;
    private TextView destSelectView;
    private TextView startAddressView;
    private TextView currentAddressView;
    private TextView destAddressView;

    private LinearLayout destSearchLayout;

    private Button startButton;
    private Button otherPlaceSearchButton;

    private PopupMenu searchPopupMenu;

    private String deviceId;

    /**
     * Counts tracker callbacks that arrive while the activity is alive. updateCamera zooms in to
     * the fix only while the count is exactly 1.
     */
    private long locationCount;

    /**
     * True at first and after resetState, false after a start or a stop. It is exposed through
     * isInitialized.
     */
    private boolean initialized = true;
    /**
     * Set on the first fix that reaches the main path of OnLocationTrackerChanged, together with
     * creating currentMarker. Nothing in this class sets it back to false.
     */
    private boolean gpsConnected;
    private boolean started;
    private Marker startMarker;
    private Marker currentMarker;
    private Marker destMarker;
    /**
     * Grey marker for provider-1 fixes that arrive while a session runs. The next provider-2 fix
     * removes it.
     */
    private Marker guessMarker;

    private LinearLayout destMarkerInfoLayout;

    private Location startLocation;
    private String startAddress;
    private Location currentLocation;
    private Destination destination;
    private Location destLocation;
    private String destAddress;

    /**
     * Straight-line distances in meters from Location.distanceTo. initialDestDistance is fixed
     * when the destination is chosen and again at start, and lastDestDistance is updated on every
     * distance refresh.
     */
    private double lastDestDistance;
    private double initialDestDistance;

    /**
     * Either ViewIds.moveCameraAllMarker, which fits all markers, or
     * ViewIds.moveCameraCurrentMarker, which follows the current marker. onMapReady restores it
     * from preferences.
     */
    private int moveCameraMode = ViewIds.moveCameraAllMarker;

    /**
     * Set to true only for the updateCamera call inside setDestination. It forces a fit of all
     * markers whatever moveCameraMode is.
     */
    private boolean boundsOnlyCamera;

    /**
     * Source of the increasing identity stamped on each message, so the first message of a session
     * gets 1. resetState sets it back to 0.
     */
    private final AtomicInteger messageId = new AtomicInteger(0);

    private OrderedJsonMessageIntegrator messageIntegrator;

    private AlertDialog arrivalDialog;

    /**
     * The most recent message built by sendStateMessage. Handler code 3 sends this object out.
     */
    private ShareLocationMessage lastMessage;

    private UserDestinationListDialogFragment.OnDestinationSelectedListener destinationListener;

    private Snackbar emptyReceiverSnackbar;

    /**
     * Kept so the current marker can be added back with the same position, title and icon after
     * googleMap.clear() in resetState, or after an icon swap.
     */
    private MarkerOptions currentMarkerOptions;

    /**
     * 1 means provider-1 points have been drawn on the network polyline since the last sent
     * message, and 2 means none have. sendStateMessage reads this to close the network segment at
     * the next sent point.
     */
    private int networkPending = 2;

    /**
     * Sends the arrived message (type 4) before stopSafeReturn, because stopSafeReturn sets
     * sessionId to null and later messages would carry no session.
     */
    private void showArrivedDialog(boolean useQuestion) {
        sendStateMessage(4);

        stopSafeReturn();

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(StringRes.src_f_us_arrived)
            .setMessage(
                useQuestion ? getString(StringRes.src_f_us_arrived_message) : getString(StringRes.src_f_us_arrived_inout_message,
                    20))
            .setPositiveButton(android.R.string.ok, null)
            .create();
        DialogUtils.show(activity, dialog);
    }

    /**
     * Type codes as the callers use them: 1 start, 2 periodic update (handler code 3), 3 stop
     * (requestStop), 4 arrived (showArrivedDialog). It needs a non-null currentLocation, and its
     * message goes out under sessionId.
     */
    private void sendStateMessage(int type) {
        ShareLocationMessage message;
        // Share mode sends the base ShareLocationMessage. Safe-return mode sends the
        // SafeReturnMessage subclass so that a destination can be attached.
        if (isShareLocation()) {
            message = new ShareLocationMessage(deviceId);
        } else {
            message = new ReceiverMessage.SafeReturnMessage(deviceId);
        }
        message.setType(type);

        // The message uses its own provider code: 1 when the current fix came from the GPS
        // provider, 2 otherwise. This is separate from the provider argument of
        // OnLocationTrackerChanged.
        message.setProvider(currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ? 1 : 2);
        message.setSessionId(sessionId);

        // Only the start message carries the start point and, in safe-return mode, the
        // destination, with accuracy -1. The current point is labelled with startAddress because
        // startSafeReturn has just copied currentLocation into startLocation.
        if (type == 1) {
            message.setStartLocation(
                UserShareLocationFragment.createLocationInfo(startLocation.getLatitude(), startLocation.getLongitude(),
                    startAddress, startLocation.getAccuracy()));
            if (!isShareLocation()) {
                ((ReceiverMessage.SafeReturnMessage) message).setDestLocation(
                    UserShareLocationFragment.createLocationInfo(destLocation.getLatitude(), destLocation.getLongitude(),
                        destAddress, -1));
            }

            message.setCurrentLocation(
                UserShareLocationFragment.createLocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    startAddress, currentLocation.getAccuracy()));
        } else {
            // Later messages send the current point without an address. sendWithAddress geocodes
            // it before the broadcast.
            message.setCurrentLocation(
                UserShareLocationFragment.createLocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude(), null,
                    currentLocation.getAccuracy()));
        }

        message.setStartTimestamp(startTimestamp);
        // Duration in milliseconds since startSafeReturn. For example, 95 s after start this is
        // about 95000.
        message.setDuration(SystemClock.elapsedRealtime() - startElapsedTime);
        message.setIdentity(messageId.incrementAndGet());

        lastMessage = message;

        // Only start, stop and arrived messages are sent here. A type-2 message is only stored in
        // lastMessage, and handler code 3 sends it right after building it.
        if (type == 1 || type == 3 || type == 4) {
            LOGGER.debug("send start/stop/arrived message.");

            sendWithAddress(message);

            // Each start message restarts the resend cycle, so the first periodic update comes 30
            // s after start.
            if (type == 1) {
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, TIMEOUT_MILLIS);
            }
        }

        if (googleMap != null) {
            // Trail drawing happens only while a session runs. Before start, only the camera and
            // distances are refreshed.
            if (started) {
                // 첫 메시지가 network 위치이면 network polyline 을 새로 시작한다.
                if (++sendCount == 1 && message.getProvider() == 2)
                    networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();

                LatLng latLng = new LatLng(message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude());
                // If provider-1 points were drawn since the last send, the network line is joined
                // to this sent point and then replaced with empty options, so the next network
                // segment starts on its own.
                if (networkPending == 1) {
                    networkPolyline.add(latLng);
                    googleMap.addPolyline(networkPolyline);
                    networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
                }

                networkPending = 2;

                // The GPS trail gets every sent point, whichever provider produced it, and is
                // drawn again from all its points.
                gpsPolyline.add(new LatLng(message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude()));
                googleMap.addPolyline(gpsPolyline);
            }

            // Distances are refreshed only in safe-return mode, because updateDistances needs
            // destLocation.
            updateCamera();
            if (!isShareLocation())
                updateDistances();
        }
    }

    /**
     * Does nothing when the coordinates equal the current destination. It needs currentLocation to
     * be set, because the starting distance is measured from it.
     */
    private void setDestination(Destination selectedDestination) {
        // The selected-destination text becomes visible only for the first destination. resetState
        // hides it again.
        if (destination == null)
            destSelectView.setVisibility(View.VISIBLE);

        if (destination == null || destination.getLatitude() != selectedDestination.getLatitude() || destination.getLongitude() != selectedDestination
                .getLongitude()) {
            this.destination = selectedDestination;
            this.destAddress = selectedDestination.getFullAddress();
            destAddressView.setText(destination.getAddress());
            destSelectView.setText(destination.getAddress());

            // Location objects are used so that Location.distanceTo can measure the distance to
            // the destination in meters.
            destLocation = new Location("");
            destLocation.setLatitude(destination.getLatitude());
            destLocation.setLongitude(destination.getLongitude());

            initialDestDistance = currentLocation.distanceTo(destLocation);

            destListView.setText(getString(StringRes.src_f_us_select_dest_distance, DistanceFormatter.formatDistance(initialDestDistance)));
            destListView.setOvalColor(Color.RED);

            // A destination is the only thing safe-return mode needs before Start is allowed.
            startButton.setEnabled(true);

            // Forces a fit of the current and destination markers once, even in follow-current
            // mode, then restores the normal mode check.
            boundsOnlyCamera = true;
            updateCamera();
            boundsOnlyCamera = false;

            activity.supportInvalidateOptionsMenu();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the screen to its pre-start layout. googleMap.clear() removes every marker and
     * polyline, so the marker fields are cleared and the current marker is added back from its
     * saved options.
     */
    private void resetState() {
        initialized = true;

        startView.setOvalColor(null);
        currentView.setOvalColor(null);
        destView.setOvalColor(null);
        destListView.setOvalColor(null);

        sendCount = 0;
        if (googleMap != null)
            googleMap.clear();

        if (startMarker != null) {
            startMarker = null;
        }

        if (destMarker != null) {
            destMarker = null;
        }

        if (currentMarkerOptions != null) {
            // currentMarkerOptions is set only where a marker was already added to googleMap, so
            // the map exists here.
            currentMarker = googleMap.addMarker(currentMarkerOptions);
        }

        // New empty trails, so the next session does not draw on top of the old route.
        gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
        networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
        messageId.set(0);

        selectLayout.setVisibility(View.VISIBLE);
        destView.setVisibility(View.GONE);
        startView.setVisibility(View.GONE);
        currentView.setVisibility(View.GONE);
        destSelectView.setVisibility(View.GONE);
        destMarkerInfoLayout.setVisibility(View.VISIBLE);

        destListView.setText(getString(StringRes.src_f_us_select_dest));
        destView.setText(getString(StringRes.src_f_us_dest));

        destAddressView.setText(null);
        startAddressView.setText(null);
        destSelectView.setText(null);

        destination = null;

        startLocation = null;
        destLocation = null;

        startButton.setVisibility(View.VISIBLE);

        updateCamera();

        // Runs the radio-group listener again for the checked option. This restores shareLocation,
        // the Start button state and the destination row to match the selection.
        typeCheckListener.onCheckedChanged(typeRadioGroup, typeRadioGroup.getCheckedRadioButtonId());

        if (activity != null)
            activity.supportInvalidateOptionsMenu();
    }

    /**
     * When the current point has no address, the address is fetched asynchronously and written
     * into the message before the broadcast. If the fragment is no longer usable when the address
     * arrives, the message is dropped.
     */
    private void sendWithAddress(final ShareLocationMessage message) {
        if (message.getCurrentLocation().getAddress() == null) {
            GeoUtils.getGeoLocationAddressAsync(activity, message.getCurrentLocation().getLatitude(), message.getCurrentLocation()
                .getLongitude(), new GeoUtils.GeoAddressCallback() {
                @Override
                public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress address) {
                    if (ActivityUtils.isSafe(SafeReturnFragment2.this)) {
                        message.getCurrentLocation().setAddress(address.address);
                        broadcastMessage(message);
                    }
                }
            });
        } else {
            broadcastMessage(message);
        }
    }

    /**
     * Start messages skip the address-view update because startSafeReturn already filled both
     * address views.
     */
    private void broadcastMessage(ShareLocationMessage message) {
        if (message.getType() != 1)
            currentAddressView.setText(MapHelper.getLocaleSimpleAddress(message.getCurrentLocation().getAddress()));

        String action;
        // The broadcast action depends on the mode. The extras are a fixed "normal" type, the
        // message object and the receiver id array from requestStart.
        if (isShareLocation()) {
            action = "com.lanravex.android.emergency.service.ACTION_SEND_SHARE_LOCATION_MESSAGE";
        } else {
            action = "com.lanravex.android.emergency.service.ACTION_SEND_SAFE_RETURN_MESSAGE";
        }
        Intent intent = new Intent(action);
        intent.putExtra("type", "normal");
        intent.putExtra("message", message);
        intent.putExtra("receivers", receiverIds);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * The map arrives later through onMapReady, which finishes setup and starts location tracking.
     */
    private void initMap() {
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Returns until the first fix sets gpsConnected. After that, currentLocation and currentMarker
     * are expected to exist.
     */
    private void updateCamera() {
        if (!gpsConnected)
            return;

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng startPoint = null;
        LatLng currentPoint;
        LatLng destPoint = null;

        currentPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        if (!isShareLocation() && destination != null)
            destPoint = new LatLng(destination.getLatitude(), destination.getLongitude());

        // The bounds always include the current point. They also include the start marker once
        // started, and the destination in safe-return mode.
        if (started) {
            if (startMarker != null) {
                startPoint = startMarker.getPosition();
                boundsBuilder.include(startMarker.getPosition()); // gps start location
            }

            boundsBuilder.include(currentPoint);

            if (!isShareLocation()) {
                if (destPoint != null)
                    boundsBuilder.include(destPoint); // destination location
            }
        } else {
            boundsBuilder.include(currentPoint);

            if (!isShareLocation()) {
                if (destPoint != null)
                    boundsBuilder.include(destPoint); // destination location
            }
        }

        LOGGER.debug(
            "is started?" + started + " [point] start=" + startPoint + " current=" + currentPoint + " dest=" + destPoint + " boundsBuilder=" + boundsBuilder);

        currentMarker.setPosition(currentPoint);
        // The destination marker is created on first use and moved only when its coordinates
        // differ, so repeated calls do not stack markers.
        if (destPoint != null) {
            if (destMarker == null) {
                destMarker = googleMap.addMarker(
                    new MarkerOptions().position(destPoint).title(getString(StringRes.src_f_us_dest)).snippet(destination.getAddress())
                        .icon(MapHelper.getMarkerIcon(Color.RED)));
            } else {
                if (destMarker.getPosition().latitude != destPoint.latitude || destMarker.getPosition().longitude != destPoint.longitude) {
                    destMarker.setPosition(destPoint);
                    destMarker.setTitle(getString(StringRes.src_f_us_dest));
                    destMarker.setSnippet(destination.getAddress());
                }
            }
        }

        // A Korean comment already covers this zoom. The level 18 applies only to the very first
        // tracker callback.
        if (locationCount == 1) { // 화면 최초 진입시 현재 gps 위치를 zoom 처리 한다.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPoint, 18));
        } else {
            // A bounds update needs at least one point. The current point is always included, so
            // build() always has one.
            if (boundsOnlyCamera || moveCameraMode == ViewIds.moveCameraAllMarker) {
                int padding = MapHelper.getPadding(activity, mapFragment.getView());
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                googleMap.moveCamera(update);
            } else if (moveCameraMode == ViewIds.moveCameraCurrentMarker) {
                if (currentMarker != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLng(currentMarker.getPosition());
                    googleMap.moveCamera(update);
                }
            }
        }
    }

    /**
     * Called only from requestStart's success callback. It snapshots the current fix as the start
     * point and flips the screen into running mode.
     */
    private void startSafeReturn() {
        wakeUpHandle = WakeLockUtils.createWakeUp(activity, PowerManager.PARTIAL_WAKE_LOCK, "wakeup_safereturn_fragment");

        sessionId = UuidUtils.getRandUUID().toLowerCase();

        startLocation = currentLocation;
        // The start address is looked up here, before the start marker is built, because that
        // marker's snippet is read from startAddressView.
        startAddress = GeoUtils.getGeoLocationAddress(activity, startLocation.getLatitude(), startLocation.getLongitude()).address;
        String simpleAddress = MapHelper.getLocaleSimpleAddress(startAddress);
        startAddressView.setText(simpleAddress);
        currentAddressView.setText(simpleAddress);

        LatLng startPoint = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
        // Both trails begin at the start point, so the first network or GPS segment is joined to
        // it.
        gpsPolyline.add(startPoint);
        networkPolyline.add(startPoint);
        googleMap.addPolyline(gpsPolyline);
        googleMap.addPolyline(networkPolyline);

        startTimestamp = System.currentTimeMillis();
        startElapsedTime = SystemClock.elapsedRealtime();

        startView.setOvalColor(Color.BLUE);
        currentView.setOvalColor(Color.YELLOW);
        destView.setOvalColor(Color.RED);
        destListView.setOvalColor(null);

        // started is set before updateCamera and sendStateMessage, so the camera fit includes the
        // start marker and the start message is drawn as a trail point.
        started = true;
        initialized = false;

        startButton.setEnabled(false);
        startButton.setVisibility(View.GONE);
        selectLayout.setVisibility(View.GONE);

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        startMarker = googleMap.addMarker(
            new MarkerOptions().position(startPoint).title(getString(StringRes.src_f_us_start_point)).snippet(startAddressView.getText().toString())
                .icon(MapHelper.getMarkerIcon(Color.BLUE)));

        updateCamera();

        destListView.setVisibility(View.GONE);
        startView.setVisibility(View.VISIBLE);
        currentView.setVisibility(View.VISIBLE);

        // Starts the once-per-second subtitle ticker. sendStateMessage(1) then sends the start
        // message and arms the 30 s resend.
        handler.sendEmptyMessage(1);
        sendStateMessage(1);

        if (isShareLocation()) {
            destView.setVisibility(View.GONE);
            destMarkerInfoLayout.setVisibility(View.GONE);
        } else {
            destView.setVisibility(View.VISIBLE);
            destMarkerInfoLayout.setVisibility(View.VISIBLE);
            // The destination distance is measured again from the actual start point, so moved and
            // remaining distances count from the moment of start.
            initialDestDistance = currentLocation.distanceTo(destLocation);
            updateDistances();
        }

        // Sent in both modes. stopSafeReturn sends the matching finish broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_BEGIN_SAFERETURN"));

        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Public entry point, used by the autocomplete listener here. The address is looked up again
     * from the coordinates, and the alias marks the destination as a direct selection.
     */
    public void placeSelected(double latitude, double longitude) {
        LOGGER.debug("place selected latLng=" + latitude + " / " + longitude);

        LatLng latLng = new LatLng(latitude, longitude);

        UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();

        destination.setAlias(getString(StringRes.src_f_us_direct_select));
        destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, latLng.latitude, latLng.longitude).address);
        destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
        destination.setLatitude(latLng.latitude);
        destination.setLongitude(latLng.longitude);

        setDestination(destination);
    }

    /**
     * Destroys any earlier tracker first, so only one tracker reports to this fragment. Code 2 is
     * only queued here and runs after the new tracker is assigned.
     */
    private void startTracker() {
        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }
        handler.sendEmptyMessage(2); // start update status
        locationTracker = new LocationTracker(activity, this);
        locationTracker.start();
    }

    /**
     * Ends the session in this order: state flags, handler codes 1–3, wake lock, tracker, arrival
     * prompt, then the finish broadcast. Code 4 is left queued, and no fixes arrive until
     * requestRevert starts a new tracker.
     */
    private void stopSafeReturn() {
        started = false;
        initialized = false;
        sessionId = null;

        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);

        WakeLockUtils.release(wakeUpHandle);

        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }

        if (messageIntegrator != null) {
            messageIntegrator.stop();
            messageIntegrator = null;
        }

        if (arrivalDialog != null && arrivalDialog.isShowing())
            arrivalDialog.dismiss();

        // Clearing the field lets the next session show the within-20 m arrival prompt again.
        arrivalDialog = null;

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_FINISH_SAFERETURN"));

        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Gets the device id, icons and views, wires every listener, shows the waiting dialog until
     * the first fix, and finally asks for the map.
     */
    private void initViews(View v) {
        this.deviceId = DeviceSession.getDeviceId(activity);

        connectedGpsIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_connected);
        // The marker starts with the disconnected icon until the tracker reports GPS as connected.
        currentGpsIcon = disconnectedGpsIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_disconnected);

        // Shown below while waiting for the first fix. Cancelling it calls close.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);

        startView = (ItemDividerView) v.findViewById(ViewIds.startItemView);
        destListView = (ItemDividerView) v.findViewById(ViewIds.destListItemView);
        destView = (ItemDividerView) v.findViewById(ViewIds.destItemView);
        currentView = (ItemDividerView) v.findViewById(ViewIds.currentItemView);
        selectLayout = (LinearLayout) v.findViewById(ViewIds.selectLayout);
        destSelectView = (TextView) v.findViewById(ViewIds.destSelectText);
        startAddressView = (TextView) v.findViewById(ViewIds.startAddressText);
        currentAddressView = (TextView) v.findViewById(ViewIds.currentAddressText);
        destAddressView = (TextView) v.findViewById(ViewIds.destAddressText);
        statusView = (TextView) v.findViewById(ViewIds.statusText);

        startAddressView.setOnClickListener(this);
        currentAddressView.setOnClickListener(this);
        destAddressView.setOnClickListener(this);
        destSelectView.setOnClickListener(this);

        destSearchLayout = (LinearLayout) v.findViewById(ViewIds.destSearchLayout);
        // The autocomplete fragment is looked up in the activity's fragment manager, not the child
        // manager, so onDestroyView removes it from there.
        placeAutocompleteFragment = (PlaceAutocompleteFragment) activity.getFragmentManager().findFragmentById(ViewIds.place_autocomplete_fragment);
        placeAutocompleteFragment.setHint(getString(StringRes.search));
        placeAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                placeSelected(place.getLatLng().latitude, place.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_failed_search_error));
            }
        });

        startButton = (Button) v.findViewById(ViewIds.startBtn);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the first start the user sees a notice with a "don't show again" box. The box
                // is saved when the dialog is dismissed, whichever button was pressed, but only OK
                // goes on to requestStart.
                if (!AppHelper.FlagStore.getInstance(activity).is(Flag.UserSafeReturnBackgroundLocationInfomation)) {
                    DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(StringRes.dont_show_again);
                    builder.layout.addView(checkBox);

                    AlertDialog dialog = builder.builder.setCancelable(false).setTitle(StringRes.src_f_usr_210114_6609).setMessage(StringRes.src_f_usr_210114_62564).setPositiveButton(android.R.string.ok, (di, j) -> {
                        onConfirm(di, j);
                    }).setNegativeButton(android.R.string.no, null).setOnDismissListener((di) -> onDialogDismiss(checkBox, di))
                        .create();
                    DialogUtils.show(activity, dialog);
                } else {
                    requestStart();
                }
            }

            private void onDialogDismiss(CheckBox cb, DialogInterface di) {
                if (cb.isChecked())
                    AppHelper.FlagStore.getInstance(activity).on(Flag.UserSafeReturnBackgroundLocationInfomation).save();
            }

            private void onConfirm(DialogInterface di, int j) {
                requestStart();
            }
        });

        typeRadioGroup = (RadioGroup) v.findViewById(ViewIds.selectTypeRadioGroup);
        // The listener is kept in a field so resetState can run it again directly.
        typeRadioGroup.setOnCheckedChangeListener(typeCheckListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ViewIds.selectTypeSafereturn) {
                    shareLocation = false;
                    // Safe-return mode allows Start only once a destination exists. Share mode
                    // allows it at once and removes any destination marker.
                    startButton.setEnabled(destination != null);
                    destListView.setVisibility(View.VISIBLE);
                    if (destination != null)
                        updateCamera();
                } else {
                    shareLocation = true;
                    startButton.setEnabled(true);
                    destListView.setVisibility(View.GONE);
                    if (destMarker != null) {
                        destMarker.remove();
                        destMarker = null;
                    }
                }

                activity.supportInvalidateOptionsMenu();
            }
        });

        destSelectButton = (Button) v.findViewById(ViewIds.destSelectBtn);
        destSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDestinationListDialogFragment dialog = new UserDestinationListDialogFragment();
                // The listener is kept in a field so onDestSelected can send results that arrive
                // outside the dialog to the same place.
                destinationListener = new UserDestinationListDialogFragment.OnDestinationSelectedListener() {
                    @Override
                    public void onSelected(Destination to) {
                        LOGGER.debug("selected dest >> " + to);
                        setDestination(to);
                    }
                };
                dialog.setOnSelectedListener(destinationListener);
                dialog.show(activity.getSupportFragmentManager(), "destination_list_dlaog_fragment");
            }
        });

        progressDialog.setMessage(getString(StringRes.src_f_us_get_location_info_wait));
        // The waiting dialog can be cancelled here. requestStart later makes it non-cancellable
        // for the receiver request.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
        DialogUtils.show(activity, progressDialog);

        otherPlaceSearchButton = (Button) v.findViewById(ViewIds.otherPlaceSearchBtn);

        String country = DeviceSession.getUserCountry(activity);
        // Because && binds tighter than ||, the button is hidden when the country is known and not
        // "KR", or when the device language is not Korean. For example, country null with language
        // "ko" keeps it visible, and "KR" with "en" hides it.
        if (country != null && !country.equals("KR") || !"KO".equalsIgnoreCase(Locale.getDefault().getLanguage()))
            otherPlaceSearchButton.setVisibility(View.GONE);

        searchPopupMenu = new PopupMenu(activity, otherPlaceSearchButton);

        // A single menu entry with id 1. Choosing it opens the place-search activity for a result
        // with request code 5.
        searchPopupMenu.getMenu().add(Menu.NONE, 1, 1, getString(StringRes.src_f_us_search_daum));
        searchPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        Intent intent = new Intent(activity, SearchPlaceDaumActivity.class);
                        intent.putExtra("homeAsUpEnabled", true);
                        activity.startActivityForResult(intent, 5);
                        return true;
                    }
                }
                return false;
            }
        });

        otherPlaceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPopupMenu.show();
            }
        });

        ((LinearLayout) v.findViewById(ViewIds.startMarkerInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null && startMarker != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(startMarker.getPosition()));
            }
        });

        (destMarkerInfoLayout = (LinearLayout) v.findViewById(ViewIds.destMarkerInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap != null && destMarker != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(destMarker.getPosition()));
            }
        });
        ((LinearLayout) v.findViewById(ViewIds.currentMarkerInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null && currentMarker != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
            }
        });

        initMap();
    }

    /**
     * remainDist works out to lastDestDistance, and betweenDist is how much closer the user is
     * than at start. For example, initial 1000 m and now 300 m give 700 moved and 300 left. Moving
     * away makes betweenDist negative.
     */
    private void updateDistances() {
        lastDestDistance = currentLocation.distanceTo(destLocation);
        double betweenDist = initialDestDistance - lastDestDistance;
        double remainDist = initialDestDistance - betweenDist;
        destView.setText(getString(StringRes.src_f_us_dest_distance, DistanceFormatter.formatDistance(initialDestDistance)));
        currentView.setText(
            getString(StringRes.src_f_us_current_location_move_remain, DistanceFormatter.formatDistance(betweenDist),
                DistanceFormatter.formatDistance(remainDist)));

        // The arrival prompt appears once when 20 m or less remain. Cancelling keeps arrivalDialog
        // set, so it does not appear again until stopSafeReturn clears it.
        if (remainDist <= 20 && arrivalDialog == null) {
            arrivalDialog = new AlertDialog.Builder(activity).setMessage(StringRes.src_f_usr_confirm_arrive_destination)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showArrivedDialog(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
            DialogUtils.show(activity, arrivalDialog);
        }
    }

    @Override
    public void OnLocationNotPermission(String permission) {
    }

    /**
     * Any fix cancels the 15 s fallback. Provider-1 fixes during a session only draw the grey
     * guess marker and the network trail, and they never replace currentLocation.
     */
    @Override
    public void OnLocationTrackerChanged(Location location, int provider) {
        handler.removeMessages(4);

        if (activity == null || activity.isFinishing()) {
            LOGGER.warn("activity is finished.");
            return;
        }

        locationCount++;
        LOGGER.debug("location[" + locationCount + " accuracy:" + location.getAccuracy() + "] >> " + location);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // A provider-2 fix removes the guess marker and then goes on to the normal update path.
        if (provider == 2) {
            if (guessMarker != null) {
                guessMarker.remove();
                guessMarker = null;
            }
        } else if (provider == 1 && started) {
            networkPending = 1;

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (guessMarker == null)
                guessMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(StringRes.src_f_us_guess_current_location))
                    .icon(MapHelper.getMarkerIcon("#c1c1c1")));
            else
                guessMarker.setPosition(latLng);

            networkPolyline.add(latLng);
            googleMap.addPolyline(networkPolyline);
            return;
        }

        if (googleMap != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The first fix that reaches this point creates the current marker and unlocks destination
        // search and selection.
        if (!gpsConnected) {
            gpsConnected = true;

            currentMarkerOptions = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
                .title(getString(StringRes.src_f_us_current_location))
                .icon(currentGpsIcon)
                .zIndex(1);

            currentMarker = googleMap.addMarker(currentMarkerOptions);

            destSearchLayout.setVisibility(View.VISIBLE);
            destSelectButton.setEnabled(true);

            activity.supportInvalidateOptionsMenu();
        }

        // Fixes that GeoUtils.isBetterLocation rejects, and fixes at exactly the same coordinates,
        // are dropped before currentLocation changes.
        if (gpsConnected && !GeoUtils.isBetterLocation(location, currentLocation)) {
            LOGGER.warn("new location is bad. skip this location info.");
            return;
        }

        if (currentLocation != null && currentLocation.getLatitude() == location.getLatitude() && currentLocation.getLongitude() == location
                .getLongitude()) {
            LOGGER.debug("new location is duplicate.");
            return;
        }

        currentLocation = location;

        // During a session the camera is moved from sendStateMessage instead, so new fixes only
        // update currentLocation until the next message.
        if (googleMap != null && !started)
            updateCamera();
    }

    /**
     * A marker's icon is changed here by removing the marker and adding a new one. The new options
     * are saved so resetState adds the marker back with the current icon.
     */
    @Override
    public void OnLocationTrackerGpsStatus(GpsStatus status) {
        boolean changed;

        if (status == GpsStatus.Connected) {
            changed = !currentGpsIcon.equals(connectedGpsIcon);
            currentGpsIcon = connectedGpsIcon;
        } else {
            changed = !currentGpsIcon.equals(disconnectedGpsIcon);
            currentGpsIcon = disconnectedGpsIcon;
        }

        if (currentMarker != null && changed) {
            currentMarkerOptions = new MarkerOptions().position(currentMarker.getPosition()).title(currentMarker.getTitle())
                .snippet(currentMarker.getSnippet())
                .icon(currentGpsIcon).zIndex(1);

            currentMarker.remove();
            currentMarker = googleMap.addMarker(currentMarkerOptions);
        }
    }

    /**
     * Resets the screen, then stops tracking and removes every handler message, including the
     * fallback and status ticker. It always returns true.
     */
    public boolean close() {
        resetState();

        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }

        handler.removeCallbacksAndMessages(null);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        return true;
    }

    public int getMoveCameraMode() {
        return moveCameraMode;
    }

    public Destination getSelectedDestination() {
        return destination;
    }

    public boolean isGpsConnected() {
        return gpsConnected;
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    /**
     * Returns false until the map is ready.
     */
    public boolean isMyLocationEnabled() {
        if (googleMap != null)
            return googleMap.isMyLocationEnabled();

        return false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The receiver count is read from preferences, and a missing value counts as zero. The warning
     * stays for 10000 ms, and its action runs close.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         * 수신대상이 등록되지 않은 경고 문구를 표시한다.
         */
        Context context = activity;
        int currentReceiverCount = PrefUtils.get(context).getInt("currentReceiverCount", 0);

        if (currentReceiverCount == 0) {
            emptyReceiverSnackbar = Snackbar.make(rootView, getString(StringRes.src_uf_toast_info_empty_receiver), 10000);
            emptyReceiverSnackbar.setAction(StringRes.src_f_usr_210113_19929, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            emptyReceiverSnackbar.show();
        }
    }

    /**
     * Zooms to the location behind the tapped address text. Nothing happens if that location is
     * not known yet.
     */
    @Override
    public void onClick(View v) {
        LatLng position = null;

        if (v.getId() == ViewIds.startAddressText || v.getId() == ViewIds.currentAddressText || v.getId() == ViewIds.destSelectText || v.getId() == ViewIds.destAddressText) {
            if (v.getId() == ViewIds.startAddressText && startLocation != null)
                position = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
            else if (v.getId() == ViewIds.currentAddressText && currentLocation != null)
                position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            else if (v.getId() == ViewIds.destSelectText && destLocation != null)
                position = new LatLng(destLocation.getLatitude(), destLocation.getLongitude());
            else if (v.getId() == ViewIds.destAddressText && destLocation != null)
                position = new LatLng(destLocation.getLatitude(), destLocation.getLongitude());
        }

        if (position != null)
            MapHelper.zoomPosition(googleMap, position.latitude, position.longitude);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (UserMainActivity) getActivity();
        this.appContext = (EmergencyApplication) activity.getApplicationContext();

        // Maps is initialized before inflation because initViews creates BitmapDescriptors, which
        // need an initialized Maps library.
        MapsInitializer.initialize(activity);

        rootView = inflater.inflate(LayoutRes.fragment_user_safe_return, container, false);
        initViews(rootView);

        return rootView;
    }

    /**
     * Does nothing unless the destination button has been pressed at least once, because that
     * click creates the listener.
     */
    public void onDestSelected(Destination to) {
        if (destinationListener != null) {
            destinationListener.onSelected(to);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);

        if (locationTracker != null) {
            locationTracker.destory();
            locationTracker = null;
        }

        if (wakeUpHandle != null) {
            WakeLockUtils.release(wakeUpHandle);
            wakeUpHandle = null;
        }

        if (emptyReceiverSnackbar != null) {
            emptyReceiverSnackbar.dismiss();
            emptyReceiverSnackbar = null;
        }

        // The autocomplete fragment lives in the activity's fragment manager and would outlast
        // this view, so it is removed here unless the activity is finishing.
        if (placeAutocompleteFragment != null) {
            if (activity != null && !activity.isFinishing())
                activity.getFragmentManager().beginTransaction().remove(placeAutocompleteFragment).commit();

            placeAutocompleteFragment = null;
        }

        if (googleMap != null)
            googleMap.clear();
    }

    @Override
    public void onLocationTrackerProviderDisabled(int status) {
    }

    /**
     * Map taps set the destination only in safe-return mode, before start and after the first GPS
     * fix. A tap on the current destination is ignored.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (isShareLocation())
            return;

        if (!started && gpsConnected) {
            LOGGER.debug("map click = >> " + point);
            if (this.destination == null || this.destination.getLatitude() != point.latitude || this.destination.getLongitude() != point
                    .longitude) {
                Destination destination = new Destination();
                destination.setAlias(getString(StringRes.src_f_us_direct_select));
                destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, point.latitude, point.longitude).address);
                destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
                destination.setLatitude(point.latitude);
                destination.setLongitude(point.longitude);
                setDestination(destination);
            }
        }
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * Applies the saved camera mode and my-location setting, then starts location tracking.
     * Tracking starts only here, once a map exists for it to draw on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMarkerClickListener(this);

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        Context context = activity;

        int moveCameraMode = PrefUtils.get(context).getInt("userMapMoveCameramMode", ViewIds.moveCameraAllMarker);
        requestMoveCameraMode(moveCameraMode);

        boolean myLocationEnabled = PrefUtils.get(context).getBoolean("userMapMyLocationEnabled", false);
        requestMyLocationEnabled(myLocationEnabled);

        startTracker();

        activity.supportInvalidateOptionsMenu();

        // The first fix that reaches OnLocationTrackerChanged removes this fallback message.
        handler.sendEmptyMessageDelayed(4, 15000); // 15 초 안에 위치정보가 없으면 마지막 위치정보로 화면을 갱신한다.
    }

    /**
     * Returning false keeps the map's default marker-click behavior. For the current marker, the
     * address is fetched again and shown only if that marker has not moved since the tap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(currentMarker)) {
            final LatLng position = currentMarker.getPosition();
            // update address again
            GeoUtils.getGeoLocationAddressAsync(activity, position.latitude, position.longitude, new GeoUtils.GeoAddressCallback() {
                @Override
                public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress address) {
                    // 좌표값이 같아야 업데이트 한다.
                    if (ActivityUtils.isSafe(SafeReturnFragment2.this) && position.latitude == latitude && position.longitude == longitude && currentMarker != null) {
                        currentMarker.setSnippet(MapHelper.getLocaleSimpleAddress(address.address));
                        currentMarker.showInfoWindow();
                    }
                }
            });
        }

        return false;
    }

    /**
     * The manual arrival path. Confirming sends the arrived message and ends the session through
     * showArrivedDialog.
     */
    public boolean requestArrival() {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(StringRes.src_f_us_q_arrived)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showArrivedDialog(true);
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
        DialogUtils.show(activity, dialog);
        return true;
    }

    /**
     * Returns false when there is no session or the ids differ. On a match, one resend happens now
     * and the 30 s cycle restarts from this moment.
     */
    public boolean requestLocationSync(ShareLocationSyncMessage message) {
        if (sessionId != null && sessionId.equals(message.getSessionId())) {
            handler.removeMessages(3);
            handler.sendEmptyMessage(3);
        } else {
            LOGGER.debug("current sessionid is not matched. current=" + sessionId + " sync=" + message.getSessionId());
            return false;
        }

        return true;
    }

    /**
     * Saves the mode and applies it on the next updateCamera call. It always returns true.
     */
    public boolean requestMoveCameraMode(int mode) {
        PrefUtils.put(activity, "userMapMoveCameramMode", mode);
        moveCameraMode = mode;
        return true;
    }

    /**
     * Returns false without saving anything when the map is not ready yet.
     */
    public boolean requestMyLocationEnabled(boolean myLocationEnabled) {
        if (googleMap != null) {
            PrefUtils.put(activity, "userMyLocationEnabled", myLocationEnabled);
            googleMap.setMyLocationEnabled(myLocationEnabled);
            return true;
        }

        return false;
    }

    /**
     * stopSafeReturn destroyed the tracker, so a new one is started after the screen is reset.
     */
    public boolean requestRevert() {
        resetState();
        startTracker();

        return true;
    }

    /**
     * Returns true as soon as the receiver request is sent; the session actually starts later in
     * the callback. Safe-return mode first needs a destination more than 20 m away, and both modes
     * need a live MQTT connection.
     */
    public boolean requestStart() {
        if (!isShareLocation()) {
            if (destination == null) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_select_dest_point));
                return false;
            }

            // Measured again from the latest fix, because the user may have moved since the
            // destination was chosen.
            initialDestDistance = currentLocation.distanceTo(destLocation);
            destListView.setText(getString(StringRes.src_f_us_select_dest_distance_2, DistanceFormatter.formatDistance(initialDestDistance)));

            if (initialDestDistance <= 20) {
                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_arrived_inout_message_choose_diff_dest, 20));
                return false;
            }
        }

        if (!appContext.isMqttConnected()) {
            DialogUtils.showDialog(activity, getString(StringRes.src_f_us_not_connected_server));
            return false;
        }

        destListView.setVisibility(View.GONE);
        progressDialog.setMessage(getString(StringRes.src_f_us_initalizing_wait));
        progressDialog.setCancelable(false);
        DialogUtils.show(activity, progressDialog);

        // The callbacks run on the UI thread, so the success handler can touch views and call
        // startSafeReturn directly.
        new HttpRequest().setUrl(appContext.getConfig().getHttpUrl(activity, "/device/user/receiver/getList.do"))
            .setMethod(HttpRequestOptions.HttpMethod.GET)
            .setResponseBody(HttpRequestOptions.ResponseType.GSON)
            .setUseUiThread(true)
            .addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
            .setListener(new HttpRequestOptions.HttpResponseListener() {
                @Override
                public void onFailure(HttpRequest client) {
                    progressDialog.dismiss();
                }

                @Override
                public void onSuccess(HttpRequest client, Object body) {
                    progressDialog.dismiss();

                    JsonObject res = (JsonObject) body;
                    try {
                        String result = res.get("result").getAsString();
                        // Any result other than "success" only closes the progress dialog. A parse
                        // error goes to onFailure, which does the same.
                        if (result.equals("success")) {
                            JsonObject extras = res.getAsJsonObject("extras");
                            JsonArray array = extras.getAsJsonArray("list");

                            // An empty receiver list shows a dialog and no session starts.
                            if (array.size() == 0) {
                                DialogUtils.showDialog(activity, getString(StringRes.src_f_us_no_receiver),
                                    getString(StringRes.src_f_us_no_register_receiver_after_add));
                                return;
                            }

                            receiverIds = new String[array.size()];
                            for (int i = 0; i < array.size(); i++) {
                                JsonObject o = array.get(i).getAsJsonObject();
                                String id = o.get("receiverId").getAsString() + "_" + o.get("publishId").getAsString();
                                receiverIds[i] = id;

                                LOGGER.debug("add receiver >> " + id);
                            }

                            startSafeReturn();
                        }
                    } catch (Exception e) {
                        LOGGER.error("", e);
                        onFailure(client);
                    }
                }
            })
            .execute(activity);

        return true;
    }

    /**
     * The stop message is sent before stopSafeReturn, because stopSafeReturn sets sessionId to
     * null.
     */
    public boolean requestStop() {
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(StringRes.src_f_us_q_stop)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendStateMessage(3);
                    stopSafeReturn();
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
        DialogUtils.show(activity, dialog);
        return true;
    }

    /**
     * Holds the fragment through a WeakReference, so delayed messages still queued do not keep the
     * fragment alive. Messages are dropped once the fragment is gone or its activity is finishing.
     */
    private static class SafeReturnHandler extends Handler {
        private final WeakReference fragmentRef;

        private SafeReturnHandler(SafeReturnFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SafeReturnFragment2 fragment = (SafeReturnFragment2) fragmentRef.get();
            if (fragment == null || fragment.activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1: {
                    // Codes 1 and 2 keep reposting themselves every second until stopSafeReturn,
                    // close or onDestroyView remove them.
                    String duration = DateUtils.getDurationFormat(SystemClock.elapsedRealtime() - fragment.startElapsedTime);
                    fragment.activity.getSupportActionBar().setSubtitle(duration);
                    sendEmptyMessageDelayed(1, 1000L);
                    break;
                }
                case 2: {
                    // Needs a live locationTracker. stopSafeReturn removes code 2 and destroys the
                    // tracker in the same call.
                    fragment.statusView.setText(fragment.locationTracker.getDebugText());
                    sendEmptyMessageDelayed(2, 1000L);
                    break;
                }
                case 3: {
                    // Builds a type-2 message, which sendStateMessage does not send, then sends it
                    // here and schedules the next one 30 s later.
                    fragment.sendStateMessage(2);
                    fragment.sendWithAddress(fragment.lastMessage);

                    fragment.handler.sendEmptyMessageDelayed(3, TIMEOUT_MILLIS);
                    break;
                }
                case 4: {
                    // 위치정보가 갱신되지 않으면 마지막 위치정보로 화면을 갱신한다.
                    LOGGER.debug("last fused location timeout >> " + fragment.locationTracker.getLastFusedLocation());
                    // Falls back to the tracker's last fused fix and reports it as provider 1.
                    // Before start it goes through the normal path, and during a session it is
                    // drawn as a guess point.
                    if (fragment.locationTracker.getLastFusedLocation() != null) {
                        fragment.OnLocationTrackerChanged(fragment.locationTracker.getLastFusedLocation(), 1);
                    }
                    break;
                }
            }
        }
    }
}
