/*
 * Shows the user's position on a map and, once started, shares it with a list of receivers through
 * local broadcasts. Once the map is ready, onMapReady starts a LocationTracker, whose fixes drive
 * currentLocation and the current marker. requestStart checks the MQTT connection and fetches
 * receivers over HTTP, then startSafeReturn records the start point and begins sharing. The shared
 * handler runs three self-rescheduling loops: message 1 updates the elapsed-time subtitle, 2
 * updates the tracker debug text, and 3 sends a position update every 30 seconds. requestStop
 * sends a final stop message before stopSharing clears the session, and resetMap or close returns
 * the screen to its pre-start state.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.mqtt.message.OrderedJsonMessageIntegrator;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.mqtt.message.ShareLocationSyncMessage;
import com.lanravex.android.emergency.ui.ItemDividerView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.http.HttpRequestOptions;
import app.http.HttpRequest;

import app.util.LocationTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import app.util.ActivityUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.PrefUtils;
import app.util.UuidUtils;
import app.util.WakeLockUtils;

public class UserShareLocationFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, LocationTracker.LocationTrackerListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener
{
	private static final Logger LOGGER = Logger.getLogger(UserShareLocationFragment.class);
	/**
	 * Evaluates to 30000 ms, the period of the handler's message 3 loop that re-sends the current
	 * position.
	 */
	private static final long SHARE_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

	private boolean started;
	private long startTime;
	private long startElapsedTime;
	private Location startLocation;
	private float startDistance;
	private String startAddress;

	/**
	 * locationCount counts every tracker callback, including rejected fixes, and updateCamera
	 * zooms in only when it equals 1; updateCount counts map updates made while sharing.
	 */
	private long locationCount;
	private long updateCount;

	private UserMainActivity activity;

	private View rootView;
	private ProgressDialog progressDialog;

	private String sessionId;
	private String deviceId;

	private WakeLockUtils.WakeLockHolder wakeUpLock;
	private EmergencyApplication appContext;
	private LocationTracker locationTracker;
	private OrderedJsonMessageIntegrator messageIntegrator;
	/**
	 * The most recently built message, which handler message 3 broadcasts right after building it.
	 */
	private ReceiverMessage.ShareLocationMessage lastMessage;

	private GoogleMap map;
	private MarkerOptions currentMarkerOptions;
	private Marker startMarker;
	private Marker currentMarker;
	private Marker staleMarker;
	private Marker guessMarker;
	private String[] receiverIds;

	private SupportMapFragment mapFragment;

	/**
	 * gpsConnected becomes true on the first fix that reaches the current-marker step, and until
	 * then updateCamera does nothing; initialized is true when idle or reset and false while
	 * sharing.
	 */
	private boolean gpsConnected;
	private boolean initialized;
	private int moveCameraMode;
	private int polylineMode; // 1: network, 2: gps
	private BitmapDescriptor gpsIcon;
	private BitmapDescriptor gpsConnectedIcon;
	private BitmapDescriptor gpsDisconnectedIcon;

	/**
	 * Each option object accumulates points, and every addPolyline call draws the whole
	 * accumulated path as a new polyline on the map.
	 */
	private PolylineOptions gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
	private PolylineOptions networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();

	private Location currentLocation;

	/**
	 * Gives each outgoing message an increasing identity; resetMap sets it back to 0, so the first
	 * message after a reset gets 1.
	 */
	private final AtomicInteger identityCounter = new AtomicInteger(0);
	/**
	 * The handler holds the fragment only through a weak reference, so queued messages do not keep
	 * a dead fragment reachable.
	 */
	private final Handler handler = new ShareLocationHandler(this);

	private ItemDividerView startItemView;
	private ItemDividerView currentItemView;
	private Button startButton;
	private TextView startAddressText;
	private TextView currentAddressText;
	private TextView statusText;

	public UserShareLocationFragment()
	{
		initialized = true;
		moveCameraMode = ViewIds.moveCameraAllMarker;
		polylineMode = 2;
	}

	/**
	 * Ends a sharing session but leaves the drawn route on the map until resetMap runs. Clearing
	 * sessionId makes requestLocationSync reject later sync requests, and removing messages 1–3
	 * stops the timer, debug and 30 s loops.
	 */
	private void stopSharing()
	{
		started = false;
		initialized = false;
		sessionId = null;

		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		WakeLockUtils.release(wakeUpLock);

		if (locationTracker != null)
		{
			locationTracker.destory();
			locationTracker = null;
		}

		if (messageIntegrator != null)
		{
			messageIntegrator.stop();
			messageIntegrator = null;
		}

		// Tells other app components in this process that the session has ended, pairing with the
		// begin broadcast sent from startSafeReturn.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_FINISH_SAFERETURN"));
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Caches the device id and marker icons, wires the address texts and start button, then shows
	 * a wait dialog until the first location arrives. gpsIcon starts as the disconnected icon
	 * until the tracker reports a GPS status.
	 */
	private void initViews(View rootView)
	{
		deviceId = DeviceSession.getDeviceId(activity);
		gpsConnectedIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_connected);
		gpsIcon = gpsDisconnectedIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_disconnected);

		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);

		startItemView = rootView.findViewById(ViewIds.startItemView);
		currentItemView = rootView.findViewById(ViewIds.currentItemView);
		startAddressText = rootView.findViewById(ViewIds.startAddressText);
		currentAddressText = rootView.findViewById(ViewIds.currentAddressText);
		statusText = rootView.findViewById(ViewIds.statusText);

		startAddressText.setOnClickListener(this);
		currentAddressText.setOnClickListener(this);

		startButton = rootView.findViewById(ViewIds.startBtn);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestStart();
			}
		});

		progressDialog.setMessage(getString(StringRes.src_f_usl_get_location_info_wait));
		progressDialog.setCancelable(true);
		// Cancelling the wait before a fix arrives tears down the map state and tracker through
		// close, then navigates back to the main screen.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				close();
				activity.onNavigationItemSelected(ViewIds.mainAction);
			}
		});

		DialogUtils.show(activity, progressDialog);

		initMap();
	}

	static ReceiverMessage.LocationInfo createLocationInfo(double latitude, double longitude, String address, float accuracy)
	{
		ReceiverMessage.LocationInfo locationInfo = new ReceiverMessage.LocationInfo();
		locationInfo.setLatitude(latitude);
		locationInfo.setLongitude(longitude);
		locationInfo.setAddress(address);
		locationInfo.setAccuracy(accuracy);
		return locationInfo;
	}

	/**
	 * Builds a message from currentLocation, so a fix must already exist. Status 1 is start, 2
	 * normal and 3 stop; provider is 1 for the GPS provider and 2 for any other. Only start and
	 * stop are broadcast here; type 2 is sent by handler message 3.
	 */
	private void sendShareLocationMessage(int status)
	{
		ReceiverMessage.ShareLocationMessage locationMessage = new ReceiverMessage.ShareLocationMessage(deviceId);
		locationMessage.setType(status);
		locationMessage.setProvider((currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ? 1 : 2));
		locationMessage.setSessionId(sessionId);
		if (status == 1)
		{ // start
			locationMessage.setStartLocation(createLocationInfo(startLocation.getLatitude(), startLocation.getLongitude(), startAddress, (float) startLocation.getAccuracy()));
			// The current location reuses startAddress, so the address is already filled and
			// resolveAddressAndSend broadcasts the start message at once without geocoding.
			locationMessage.setCurrentLocation(createLocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude(), startAddress, (float) currentLocation.getAccuracy()));
		}
		else
		{ // normal or stop
			locationMessage.setCurrentLocation(createLocationInfo(currentLocation.getLatitude(), currentLocation.getLongitude(), null, (float) currentLocation.getAccuracy()));
		}
		locationMessage.setStartTimestamp(startTime);
		// Duration uses the monotonic elapsed clock, so wall-clock changes during a session do not
		// alter it.
		locationMessage.setDuration(SystemClock.elapsedRealtime() - startElapsedTime);
		locationMessage.setIdentity(identityCounter.incrementAndGet());

		lastMessage = locationMessage;

		if (status == 1 || status == 3)
		{
			LOGGER.debug("send start/stop message.");
			resolveAddressAndSend(locationMessage);
			if (status == 1)
			{
				// Removing any pending message 3 first keeps a single periodic loop, whose first
				// tick comes 30 s after the start.
				handler.removeMessages(3);
				handler.sendEmptyMessageDelayed(3, SHARE_INTERVAL_MS);
			}
		}

		if (map != null)
		{
			if (started)
			{
				// On the first update of a session, if the position came from a non-GPS provider,
				// the network path is restarted empty.
				if (++updateCount == 1 && locationMessage.getProvider() == 2)
				{
					networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
				}

				LatLng latLng = new LatLng(locationMessage.getCurrentLocation().getLatitude(), locationMessage.getCurrentLocation().getLongitude());
				// polylineMode is 1 only if a network fix arrived since the last message. The
				// current point then closes that grey segment, which is drawn and replaced with an
				// empty one, and the mode returns to 2.
				if (polylineMode == 1)
				{
					networkPolyline.add(latLng);
					map.addPolyline(networkPolyline);
					networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
				}
				polylineMode = 2;

				gpsPolyline.add(new LatLng(locationMessage.getCurrentLocation().getLatitude(), locationMessage.getCurrentLocation().getLongitude()));
				map.addPolyline(gpsPolyline);
			}

			updateCamera();
		}
	}

	/**
	 * Returns the map to its idle state. map.clear removes every marker and polyline, so the
	 * stored marker references are dropped and the current marker is re-added from its saved
	 * options. That step assumes map is set whenever currentMarkerOptions is, which holds because
	 * both are set together from tracker callbacks.
	 */
	private void resetMap()
	{
		initialized = true;
		startItemView.setOvalColor(null);
		currentItemView.setOvalColor(null);

		if (map != null)
		{
			map.clear();
		}
		if (startMarker != null)
		{
			startMarker = null;
		}
		if (staleMarker != null)
		{
			staleMarker = null;
		}

		if (currentMarkerOptions != null)
		{
			currentMarker = map.addMarker(currentMarkerOptions);
		}

		gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
		networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
		identityCounter.set(0);

		startItemView.setVisibility(View.GONE);
		currentItemView.setVisibility(View.GONE);
		startAddressText.setText(null);
		startLocation = null;
		startButton.setVisibility(View.VISIBLE);

		updateCamera();
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * A message without an address is geocoded asynchronously and broadcast from the callback, but
	 * only if the fragment is still usable by then; otherwise that message is never sent.
	 */
	private void resolveAddressAndSend(final ReceiverMessage.ShareLocationMessage message)
	{
		if (message.getCurrentLocation().getAddress() == null)
		{
			GeoUtils.getGeoLocationAddressAsync(activity, message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude(), new GeoUtils.GeoAddressCallback()
			{
				@Override
				public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress address)
				{
					if (ActivityUtils.isSafe(UserShareLocationFragment.this))
					{
						message.getCurrentLocation().setAddress(address.address);
						broadcastMessage(message);
					}
				}
			});
		}
		else
		{
			broadcastMessage(message);
		}
	}

	private void broadcastMessage(final ReceiverMessage.ShareLocationMessage message)
	{
		// The current address text is updated from each normal or stop message; the start
		// message's address was already shown by startSafeReturn.
		if (message.getType() != 1)
		{ // not start
			currentAddressText.setText(MapHelper.getLocaleSimpleAddress(message.getCurrentLocation().getAddress()));
		}

		LOGGER.debug(">>>>>>>>>>>>>> user sendShareLocationMessageProc " + message);

		// The local broadcast carries the message and the receiver ids built by requestStart,
		// tagged as type "normal" whatever the message status is.
		Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_SEND_SHARE_LOCATION_MESSAGE");
		intent.putExtra("type", "normal");
		intent.putExtra("message", message);
		intent.putExtra("receivers", receiverIds);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	private void initMap()
	{
		// The layout must contain the map fragment under this id; getMapAsync later calls
		// onMapReady on this fragment.
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Frames the camera on the current position, plus the start marker while sharing. The very
	 * first callback (locationCount 1) animates to zoom level 18 on the current point. Later calls
	 * either fit all included points with padding or centre on the current marker, depending on
	 * moveCameraMode. Requires currentLocation and currentMarker, which exist once gpsConnected is
	 * true.
	 */
	private void updateCamera()
	{
		if (!gpsConnected)
		{
			return;
		}

		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		LatLng startLatLng = null;
		if (started)
		{
			if (startMarker != null)
			{
				startLatLng = startMarker.getPosition();
				boundsBuilder.include(startMarker.getPosition());
			}
			boundsBuilder.include(latLng);
		}
		else
		{
			boundsBuilder.include(latLng);
		}

		LOGGER.debug("is started?" + started + " [point] start=" + startLatLng + " current=" + latLng + " boundsBuilder=" + boundsBuilder);

		currentMarker.setPosition(latLng);

		if (locationCount == 1)
		{
			LOGGER.debug("show zoon level");
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
		}
		else
		{
			if (moveCameraMode == ViewIds.moveCameraAllMarker)
			{
				int padding = MapHelper.getPadding(activity, mapFragment.getView());
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
				map.moveCamera(cameraUpdate);
			}
			else if (moveCameraMode == ViewIds.moveCameraCurrentMarker)
			{
				if (currentMarker != null)
				{
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(currentMarker.getPosition());
					map.moveCamera(cameraUpdate);
				}
			}
		}
	}

	/**
	 * Begins a session at the current fix, so a location must have been received first. It
	 * resolves the start address synchronously and seeds both polylines with the start point so
	 * later segments connect to it.
	 */
	private void startSafeReturn()
	{
		wakeUpLock = WakeLockUtils.createWakeUp(activity, 1, "wakeup_safereturn_fragment");

		// Session ids are random lowercase UUIDs, and requestLocationSync compares incoming sync
		// requests against this value.
		sessionId = UuidUtils.getRandUUID().toLowerCase();
		startLocation = currentLocation;
		GeoUtils.GeoAddress geoAddress = GeoUtils.getGeoLocationAddress(activity, startLocation.getLatitude(), startLocation.getLongitude());

		String startAddressString = geoAddress.address;
		startAddress = startAddressString;
		startAddressString = MapHelper.getLocaleSimpleAddress(startAddressString);
		startAddressText.setText(startAddressString);
		currentAddressText.setText(startAddressString);

		LatLng startLatLng = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
		gpsPolyline.add(startLatLng);
		networkPolyline.add(startLatLng);

		map.addPolyline(gpsPolyline);
		map.addPolyline(networkPolyline);

		startTime = System.currentTimeMillis();
		startElapsedTime = SystemClock.elapsedRealtime();
		startItemView.setOvalColor(Color.BLUE);
		currentItemView.setOvalColor(Color.YELLOW);

		// started must be true before sendShareLocationMessage(1) below, because that method
		// extends the route only while started is true.
		started = true;
		initialized = false;
		startButton.setVisibility(View.GONE);

		if (startMarker != null)
		{
			startMarker.remove();
			startMarker = null;
		}

		startMarker = map.addMarker(new MarkerOptions().position(startLatLng).title(getString(StringRes.src_f_usl_start_point)).snippet(startAddressText.getText().toString()).icon(MapHelper.getMarkerIcon(Color.BLUE)));

		updateCamera();

		startItemView.setVisibility(View.VISIBLE);
		currentItemView.setVisibility(View.VISIBLE);

		// Starts the once-per-second elapsed-time subtitle loop that handler message 1 keeps
		// rescheduling.
		handler.sendEmptyMessage(1);

		sendShareLocationMessage(1);

		startDistance = startLocation.distanceTo(currentLocation);

		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_BEGIN_SAFERETURN"));
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Destroys any previous tracker first so two trackers never deliver fixes at once. The message
	 * 2 debug loop is queued before the new tracker exists; when called on the handler's thread it
	 * runs only after this method returns, so locationTracker is set by then.
	 */
	private void restartLocationTracker()
	{
		if (locationTracker != null)
		{
			locationTracker.destory();
			locationTracker = null;
		}

		handler.sendEmptyMessage(2);
		locationTracker = new LocationTracker(activity, this);
		locationTracker.start();
	}

	@Override
	public void OnLocationNotPermission(String gpsStatus)
	{
	}

	@Override
	public void OnLocationTrackerChanged(Location location, int provider)
	{
		if (activity == null || activity.isFinishing())
		{
			LOGGER.warn("activity is finished.");
			return;
		}

		locationCount++;

		LOGGER.debug("location[" + locationCount + "] >> " + location);

		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (provider == 2)
		{
			if (guessMarker != null)
			{
				guessMarker.remove();
				guessMarker = null;
			}
		}
		else if (provider == 1)
		{ // network
			if (started)
			{ // on safe return mode
				polylineMode = 1;

				LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
				if (guessMarker == null)
				{
					guessMarker = map.addMarker(new MarkerOptions().position(loc).title(getString(StringRes.src_f_usl_guess_current_location)).icon(MapHelper.getMarkerIcon("#c1c1c1")));
				}
				else
				{
					guessMarker.setPosition(loc);
				}

				networkPolyline.add(loc);
				map.addPolyline(networkPolyline);

				return;
			}
		}

		if (map != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}

		// The first fix that gets this far creates the current marker and marks GPS as connected,
		// which enables updateCamera and changes the options menu.
		if (!gpsConnected)
		{
			gpsConnected = true;

			currentMarkerOptions = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(getString(StringRes.src_f_usl_current_location)).icon(gpsIcon).zIndex(1);
			currentMarker = map.addMarker(currentMarkerOptions);

			activity.supportInvalidateOptionsMenu();
		}

		if (gpsConnected)
		{
			// isBetterLocation compares against currentLocation, which is still null for the very
			// first fix.
			if (!GeoUtils.isBetterLocation(location, currentLocation))
			{
				LOGGER.warn("new location is bad. skip this location info.");
				return;
			}
		}

		if (started && provider == 1)
		{
			LOGGER.debug("skip. the network location accuracy is poor.");
			return;
		}

		// A fix at exactly the same coordinates as the current one is ignored, so the camera does
		// not move for no reason.
		if (currentLocation != null && currentLocation.getLatitude() == location.getLatitude() && currentLocation.getLongitude() == location.getLongitude())
		{
			LOGGER.debug("new location is duplicate.");
			return;
		}

		currentLocation = location;

		// Before a session every accepted fix moves the camera; during one the camera follows the
		// 30 s messages instead.
		if (map != null)
		{
			if (!started)
			{
				updateCamera();
			}
		}
	}

	@Override
	public void OnLocationTrackerGpsStatus(LocationTracker.GpsStatus status)
	{
		// The current marker's icon is changed by removing and re-adding the marker with rebuilt
		// options, which also updates currentMarkerOptions so resetMap re-creates the marker with
		// the latest icon. Nothing is rebuilt when the icon is unchanged.
		boolean changed = false;
		if (status == LocationTracker.GpsStatus.Connected)
		{
			changed = !gpsIcon.equals(gpsConnectedIcon);
			gpsIcon = gpsConnectedIcon;
		}
		else
		{
			changed = !gpsIcon.equals(gpsDisconnectedIcon);
			gpsIcon = gpsDisconnectedIcon;
		}

		if (currentMarker != null && changed)
		{
			currentMarkerOptions = new MarkerOptions().position(currentMarker.getPosition()).title(currentMarker.getTitle()).snippet(currentMarker.getSnippet()).icon(gpsIcon).zIndex(1);

			currentMarker.remove();
			currentMarker = map.addMarker(currentMarkerOptions);
		}
	}

	@Override
	public void onLocationTrackerProviderDisabled(int provider)
	{}

	/**
	 * Resets the map and stops the tracker, then drops every pending handler message, including
	 * the timer, debug and 30 s sync loops. It always returns true.
	 */
	public boolean close()
	{
		resetMap();

		if (locationTracker != null)
		{
			locationTracker.destory();
			locationTracker = null;
		}

		handler.removeCallbacksAndMessages(null);
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		return true;
	}

	public int getMoveCameraMode()
	{
		return moveCameraMode;
	}

	public boolean isGpsConnected()
	{
		return gpsConnected;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public boolean isMyLocationEnabled()
	{
		return map != null && map.isMyLocationEnabled();
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Tapping the start or current address zooms the map to that location, but only once that
	 * location is known.
	 */
	@Override
	public void onClick(View v)
	{
		Location loc = null;
		if (v.getId() == ViewIds.startAddressText || v.getId() == ViewIds.currentAddressText)
		{
			if (v.getId() == ViewIds.startAddressText && startLocation != null)
			{
				loc = startLocation;
			}
			else if (v.getId() == ViewIds.currentAddressText && currentLocation != null)
			{
				loc = currentLocation;
			}
		}

		if (loc != null)
		{
			MapHelper.zoomPosition(map, loc.getLatitude(), loc.getLongitude());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The host activity must be a UserMainActivity, because the cast here fails otherwise.
		activity = (UserMainActivity) getActivity();
		appContext = (EmergencyApplication) activity.getApplicationContext();

		rootView = inflater.inflate(LayoutRes.fragment_user_share_location, container, false);
		initViews(rootView);
		return rootView;
	}

	/**
	 * Stops the handler loops and the tracker before the views they update go away, then clears
	 * the map drawings.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		handler.removeCallbacksAndMessages(null);

		if (locationTracker != null)
		{
			locationTracker.destory();
			locationTracker = null;
		}

		if(map!=null) {
			map.clear();
		}
	}

	@Override
	public void onMapClick(LatLng point)
	{
		if (!started && gpsConnected)
		{
			LOGGER.debug("map click = >> " + point);
		}
	}

	@Override
	public void onMapLoaded()
	{}

	/**
	 * Applies the saved camera mode and my-location setting, then starts tracking. The tracker is
	 * started only here because fix handling adds markers to the map.
	 */
	@Override
	public void onMapReady(GoogleMap map)
	{
		this.map = map;
		map.setOnMapClickListener(this);
		map.setOnMapLoadedCallback(this);
		map.setOnMarkerClickListener(this);

		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(false);

		requestMoveCameraMode(PrefUtils.get(activity).getInt("userMapMoveCameramMode", ViewIds.moveCameraAllMarker));
		requestMyLocationEnabled(PrefUtils.get(activity).getBoolean("userMapMyLocationEnabled", false));

		// start gps
		restartLocationTracker();

		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onMarkerClick(final Marker marker)
	{
		// Only the current marker triggers an address lookup. The snippet is applied only if the
		// marker position still equals the looked-up point, so a late answer for an old position
		// is ignored.
		if (marker.equals(currentMarker))
		{
			final LatLng markerPosition = currentMarker.getPosition();
			GeoUtils.getGeoLocationAddressAsync(activity, markerPosition.latitude, markerPosition.longitude, new GeoUtils.GeoAddressCallback()
			{
				@Override
				public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress address)
				{
					if (ActivityUtils.isSafe(UserShareLocationFragment.this))
					{
						if (markerPosition.latitude == latitude && markerPosition.longitude == longitude)
						{
							if (currentMarker != null)
							{
								currentMarker.setSnippet(MapHelper.getLocaleSimpleAddress(address.address));
								currentMarker.showInfoWindow();
							}
						}
					}
				}
			});
		}
		// Returning false lets the map's default marker-click behaviour still run.
		return false;
	}

	/**
	 * A sync request for the active session triggers an immediate type 2 update and restarts the
	 * 30 s cycle from now. It returns false when no session is active or the session ids differ.
	 */
	public boolean requestLocationSync(ShareLocationSyncMessage message)
	{
		if (sessionId == null || !sessionId.equals(message.getSessionId()))
		{
			LOGGER.debug("current sessionid is not matched. current=" + sessionId + " sync=" + message.getSessionId());
			return false;
		}

		handler.removeMessages(3);
		handler.sendEmptyMessage(3);
		return true;
	}

	/**
	 * Saves the mode, which takes effect at the next updateCamera call.
	 */
	public boolean requestMoveCameraMode(int which)
	{
		PrefUtils.put(activity, "userMapMoveCameramMode", which);
		moveCameraMode = which;
		return true;
	}

	/**
	 * Returns false and saves nothing when the map is not ready yet.
	 */
	public boolean requestMyLocationEnabled(boolean enabled)
	{
		if (map != null)
		{
			PrefUtils.put(activity, "userMapMyLocationEnabled", enabled);
			map.setMyLocationEnabled(enabled);
			return true;
		}
		return false;
	}

	/**
	 * Clears the map and restarts tracking, so the screen behaves as before a session.
	 */
	public boolean requestRevert()
	{
		resetMap();

		// reset gps
		restartLocationTracker();
		return true;
	}

	/**
	 * Returns true as soon as the request is issued, not when sharing actually starts. Sharing
	 * starts only when the server answers "success" with a non-empty receiver list.
	 */
	public boolean requestStart()
	{
		if (!appContext.isMqttConnected())
		{
			DialogUtils.showDialog(activity, getString(StringRes.src_f_usl_not_connected_server));
			return false;
		}

		progressDialog.setMessage(getString(StringRes.src_f_usl_initalizing_wait));
		progressDialog.setCancelable(false);
		DialogUtils.show(activity, progressDialog);

		new HttpRequest().setUrl(appContext.getConfig().getHttpUrl(activity, "/device/user/receiver/getList.do")).setMethod(HttpRequestOptions.HttpMethod.GET).setResponseBody(HttpRequestOptions.ResponseType.GSON).setUseUiThread(true).addParameterMap(DeviceSession.getUserTokenParameterMap(activity)).setListener(new HttpRequestOptions.HttpResponseListener()
		{
			@Override
			public void onFailure(HttpRequest request)
			{
				progressDialog.dismiss();
			}

			@Override
			public void onSuccess(HttpRequest request, Object data)
			{
				progressDialog.dismiss();

				JsonObject resultMap = (JsonObject) data;
				try
				{
					if (resultMap.get("result").getAsString().equals("success"))
					{
						final JsonObject extrasMap = resultMap.getAsJsonObject("extras");
						final JsonArray list = extrasMap.getAsJsonArray("list");
						if (list.size() == 0)
						{
							DialogUtils.showDialog(activity, getString(StringRes.src_f_usl_no_receiver), getString(StringRes.src_f_usl_no_register_receiver_after_add));
						}
						else
						{
							receiverIds = new String[list.size()];
							for (int i = 0; i < list.size(); i++)
							{
								final JsonObject receiver = list.get(i).getAsJsonObject();
								// Each receiver id joins two fields with an underscore, for
								// example receiverId "r1" and publishId "p9" give "r1_p9".
								final String id = receiver.get("receiverId").getAsString() + "_" + receiver.get("publishId").getAsString();
								receiverIds[i] = id;
								LOGGER.debug("add receiver >> " + id);
							}
							startSafeReturn();
						}
					}
				}
				catch (Exception e)
				{
					// A missing or malformed field lands here and is handled like a network
					// failure, which only dismisses the dialog.
					LOGGER.error("", e);
					onFailure(request);
				}
			}
		}).execute(activity);

		return true;
	}

	/**
	 * Sharing stops only after the user confirms. The stop message is built before stopSharing
	 * because it reads sessionId, which stopSharing then clears.
	 */
	public boolean requestStop()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(StringRes.src_f_usl_q_stop).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sendShareLocationMessage(3);
				stopSharing();
			}
		}).setNegativeButton(android.R.string.no, null).create();
		DialogUtils.show(activity, alertDialog);
		return true;
	}

	private static class ShareLocationHandler extends Handler
	{
		private final WeakReference<UserShareLocationFragment> fragmentRef;

		private ShareLocationHandler(UserShareLocationFragment fragment)
		{
			fragmentRef = new WeakReference<UserShareLocationFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			UserShareLocationFragment fragment = fragmentRef.get();

			// Messages that arrive after the fragment is gone or its activity is finishing are
			// dropped, which also ends that message's loop.
			if (fragment == null || fragment.activity.isFinishing())
			{
				return;
			}

			switch (msg.what)
			{
				case 1: // time
				{
					// The subtitle shows the formatted time since the session started and is
					// refreshed every 1000 ms.
					long duration = SystemClock.elapsedRealtime() - fragment.startElapsedTime;
					String sub = DateUtils.getDurationFormat(duration);
					fragment.activity.getSupportActionBar().setSubtitle(sub);

					sendEmptyMessageDelayed(1, 1000);
					break;
				}
				case 2: // gps status
				{
					// Refreshes the tracker's debug text every second, reading locationTracker,
					// which restartLocationTracker assigns before this first runs.
					fragment.statusText.setText(fragment.locationTracker.getDebugText());
					sendEmptyMessageDelayed(2, 1000);
					break;
				}
				case 3: // always sync
				{
					LOGGER.debug("send share location interval");

					// Builds a type 2 message, which is only stored, then broadcasts that same
					// message through lastMessage after address resolution, and schedules the next
					// tick 30 s later.
					fragment.sendShareLocationMessage(2);
					fragment.resolveAddressAndSend(fragment.lastMessage);

					fragment.handler.sendEmptyMessageDelayed(3, SHARE_INTERVAL_MS);
					break;
				}
			}
		}
	}
}
