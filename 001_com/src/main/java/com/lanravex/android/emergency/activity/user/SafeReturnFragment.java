/*
 * Runs a map screen that follows the device's location and, once started, reports it to a list of
 * receivers. It works either as a safe-return trip toward a chosen destination or as open-ended
 * location sharing. A LocationTracker feeds updates into OnLocationTrackerChanged, which creates
 * the current marker on the first update and keeps currentLocation current; a destination picked
 * from the list dialog, a map tap or place search goes through selectDestination. requestStart
 * checks the destination and the server connection, loads receiver ids over HTTP and then calls
 * startSafeReturn, which records the start point and sends the type 1 message; after that the
 * handler sends a geocoded type 2 message every 30 seconds. Stopping sends type 3 and arrival
 * sends type 4, both followed by stopSafeReturn, while resetState and close return the screen to
 * destination selection.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.SearchPlaceDaumActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.mqtt.message.OrderedJsonMessageIntegrator;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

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

import org.apache.log4j.Logger;

import app.util.AppHelper;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.DistanceFormatter;
import app.util.AppHelper.FlagStore.Flag;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.PrefUtils;
import app.util.UuidUtils;
import app.util.WakeLockUtils;
import app.util.ActivityUtils;

public class SafeReturnFragment extends Fragment
		implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener,
		           LocationTracker.Listener, GoogleMap.OnMapLoadedCallback,
		           GoogleMap.OnMarkerClickListener {

	/**
	 * Thirty seconds in milliseconds, 30000; the first delay after a start message and the repeat
	 * delay for handler message 3.
	 */
	private static final long resendInterval = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

	private static final Logger logger = Logger.getLogger(SafeReturnFragment.class);

	/**
	 * Taken in startSafeReturn; released in stopSafeReturn and again in onDestroyView when set.
	 */
	private WakeLockUtils.WakeLockHolder wakeUpHandle;

	/**
	 * Cast from getActivity() in onCreateView, so the fragment only runs inside that activity
	 * type; the handler and listeners reach it through activityOf.
	 */
	private FriendAlarmMainActivity activity;
	private EmergencyApplication app;
	private View rootView;

	private SupportMapFragment mapFragment;
	private GoogleMap googleMap;
	private PlaceAutocompleteFragment placeSearchFragment;

	/**
	 * The options objects accumulate points, and each addPolyline call draws a new polyline from
	 * every point collected so far; resetState replaces both with fresh options.
	 */
	private PolylineOptions gpsPath = MapHelper.createDefaultGpsPolylineOptions();
	private PolylineOptions networkPath = MapHelper.createDefaultNetworkPolylineOptions();

	private String deviceId;
	/**
	 * Counts every tracker update that reaches the main body of OnLocationTrackerChanged and is
	 * never reset; updateCamera zooms in on the current point only when it equals 1.
	 */
	private long locationUpdateCount;

	// destination settings
	private double distanceToDest, distanceToCurrent;

	/**
	 * Null until a destination is picked and again after resetState; in safe-return mode the start
	 * button stays disabled while it is null.
	 */
	private UserDestinationFragment.Destination selectedDestination;
	/**
	 * Built from selectedDestination with an empty provider name, only so Location.distanceTo can
	 * measure to it.
	 */
	private Location destLocation;
	/**
	 * Set on the first tracker update that gets past the provider-1 branch and never cleared;
	 * updateCamera does nothing until it is true.
	 */
	private boolean gpsConnected;

	// symbols
	private BitmapDescriptor currentIcon, connectedIcon, disconnectedIcon;
	/**
	 * Kept so resetState can put the current marker back after googleMap.clear() and so a GPS
	 * status change can rebuild the marker with a new icon.
	 */
	private MarkerOptions currentMarkerOptions;
	private Marker startMarker, destMarker, currentMarker, guessMarker;

	/**
	 * A lowercase random UUID per start; requestLocationSync compares incoming sync messages
	 * against it.
	 */
	private String sessionId;
	/**
	 * startTimestamp is wall-clock time sent with each message, while startElapsed is the
	 * elapsedRealtime base for the subtitle timer and each message's duration, so changes to the
	 * wall clock do not alter elapsed values.
	 */
	private long startTimestamp, startElapsed;
	private Location startLocation, currentLocation;
	private String startAddress, destAddress;

	/**
	 * Set only through setShareLocation by the type radio listener; true selects share-location
	 * messages and broadcast action, false the safe-return ones that carry a destination.
	 */
	private boolean shareLocation;
	private boolean started;
	/**
	 * True only around the updateCamera call in selectDestination, so a newly chosen destination
	 * is framed together with the current position whatever moveCameraMode says.
	 */
	private boolean skipCamera;
	/**
	 * True after resetState, false once a session has started or stopped; read only through
	 * isInitialized.
	 */
	private boolean initialized = true;
	private int moveCameraMode = ViewIds.moveCameraAllMarker;
	// 1 while passive locations extend the network path, otherwise 2
	private int pathMode = 2;
	private Button startButton, destSelectButton, otherPlaceSearchButton;
	private PopupMenu otherPlaceMenu;
	private RadioGroup typeRadioGroup;
	private RadioGroup.OnCheckedChangeListener typeChangeListener;
	private LinearLayout destSearchLayout, selectLayout;
	private TextView destSelectView, destAddressView;
	private TextView startAddressView;
	private TextView currentAddressView;
	private TextView statusView;
	private ItemDividerView startItem, destItem, currentItem, destListItem;
	private LinearLayout destMarkerInfoLayout;
	/**
	 * The most recently built status message; handler message 3 first builds a new type 2 message,
	 * which replaces this field, and then geocodes and sends it.
	 */
	private ReceiverMessage.ShareLocationMessage lastMessage;
	private OrderedJsonMessageIntegrator mqttIntegrator;
	private AlertDialog arrivalDialog;
	private LocationTracker locationTracker;
	/**
	 * Filled by the receiver list request in requestStart, one "receiverId_publishId" entry per
	 * receiver, and attached to every broadcast as the "receivers" extra.
	 */
	private String[] receiverIds;

	/**
	 * Holds the listener of the most recently opened destination list dialog, so onDestSelected
	 * can route a selection through the same path.
	 */
	private UserDestinationListDialogFragment.OnDestinationSelectedListener destListener;

	private Snackbar emptyReceiverSnackbar;
	private ProgressDialog progressDialog;
	/**
	 * Incremented for each built message, so the first message after a reset gets identity 1;
	 * resetState sets it back to 0.
	 */
	private final AtomicInteger messageIdentity = new AtomicInteger(0);
	/**
	 * Posts the timer, debug text, resend and fallback messages described above; each what value
	 * is removed separately in stopSafeReturn and all of them in close and onDestroyView.
	 */
	private final Handler handler = new SafeReturnHandler(this);

	// what: 1 elapsed time subtitle, 2 tracker debug text, 3 periodic resend, 4 last fused location fallback
	private static class SafeReturnHandler extends Handler {
		/**
		 * Only a weak reference, so delayed messages do not keep a discarded fragment alive; once
		 * it is cleared or the activity is finishing, handleMessage does nothing.
		 */
		private final WeakReference<SafeReturnFragment> outerRef;

		private SafeReturnHandler(SafeReturnFragment context) {
			outerRef = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			SafeReturnFragment outer = outerRef.get();

			if (outer == null || activityOf(outer).isFinishing()) {
				return;
			}

			switch (msg.what) {
				case 1:
					// Elapsed time since startElapsed, for example 65000 ms one minute and five
					// seconds in, formatted by DateUtils; the message reposts itself each second
					// until removed.
					long currentTimestamp = SystemClock.elapsedRealtime();
					String passedTrackingTime = DateUtils.getDurationFormat(currentTimestamp - startElapsedOf(outer));

					activityOf(outer).getSupportActionBar().setSubtitle(passedTrackingTime);
					sendEmptyMessageDelayed(1, 1000L);
					break;
				case 2:
					statusViewOf(outer).setText(locationTrackerOf(outer).getDebugText());
					sendEmptyMessageDelayed(2, 1000L);
					break;
				case 3:
					// sendStatusMessage(2) builds the periodic message, extends the path and
					// stores it as lastMessage without broadcasting, because only types 1, 3 and 4
					// broadcast there; the next line geocodes and sends that same message.
					sendStatusOf(outer, 2);
					resolveAndSendOf(outer, lastMessageOf(outer));
					// Reposting keeps the resend repeating every 30 seconds until stopSafeReturn,
					// close or onDestroyView removes message 3.
					handlerOf(outer).sendEmptyMessageDelayed(3, getResendInterval());
					break;
				case 4:
					// Posted 15 seconds after onMapReady and removed by every tracker update, so
					// this only runs when no update arrived in that time; the last fused location
					// is then fed in as a provider 1 update.
					getLogger().debug("last fused location timeout >> " + locationTrackerOf(outer).getLastFusedLocation());
					if (locationTrackerOf(outer).getLastFusedLocation() != null) {
						outer.OnLocationTrackerChanged(locationTrackerOf(outer).getLastFusedLocation(), 1);
					}
					break;
			}
		}
	}

	/**
	 * The type 4 message is sent while started is still true, so its point is still drawn onto the
	 * path before tracking stops. isAutoDetected is true from requestArrival and picks the plain
	 * message; false comes from the distance check and picks the message formatted with the 20
	 * meter figure.
	 */
	private void showArrivedDialog(boolean isAutoDetected) {
		sendStatusMessage(4);
		stopSafeReturn();

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setTitle(StringRes.src_f_us_arrived)
				.setMessage(isAutoDetected ?
						getString(StringRes.src_f_us_arrived_message) :
						getString(StringRes.src_f_us_arrived_inout_message, 20))
				.setPositiveButton(android.R.string.ok, null)
				.create();

		DialogUtils.show(activity, dialog);
	}

	/**
	 * Types used by the callers are 1 start, 2 periodic, 3 stop and 4 arrived. Needs
	 * currentLocation, and for type 1 also startLocation and, in safe-return mode, destLocation.
	 */
	private void sendStatusMessage(int type) {
		ReceiverMessage.ShareLocationMessage message;

		// The safe-return message is the subclass that can carry a destination, so the class is
		// chosen by the mode.
		if (isShareLocation()) {
			message = new ReceiverMessage.ShareLocationMessage(deviceId);
		} else {
			message = new ReceiverMessage.SafeReturnMessage(deviceId);
		}

		message.setType(type);
		// Provider code 1 for GPS updates and 2 for any other provider; read back below to decide
		// whether to restart the network path.
		message.setProvider(currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ? 1 : 2);
		message.setSessionId(sessionId);

		// The start message carries start, destination (safe return only, with accuracy -1) and
		// current location; the current location reuses startAddress because both points are the
		// same at start.
		if (type == 1) {
			message.setStartLocation(UserShareLocationFragment.createLocationInfo(startLocation.getLatitude(),
					startLocation.getLongitude(), startAddress, startLocation.getAccuracy()));

			if (!isShareLocation()) {
				((ReceiverMessage.SafeReturnMessage) message)
						.setDestLocation(UserShareLocationFragment
								                 .createLocationInfo(destLocation.getLatitude(),
										                 destLocation.getLongitude(), destAddress, -1));
			}

			message.setCurrentLocation(UserShareLocationFragment.createLocationInfo(currentLocation.getLatitude(),
					currentLocation.getLongitude(), startAddress, currentLocation.getAccuracy()));
		} else {
			// Other types leave the current address null; resolveAddressAndSend fills it in for
			// periodic messages before sending.
			message.setCurrentLocation(UserShareLocationFragment.createLocationInfo(currentLocation.getLatitude(),
					currentLocation.getLongitude(), null, currentLocation.getAccuracy()));
		}

		message.setStartTimestamp(startTimestamp);
		message.setDuration(SystemClock.elapsedRealtime() - startElapsed);

		message.setIdentity(messageIdentity.incrementAndGet());
		// Stored before any sending so the resend in handler message 3 works on this message.
		lastMessage = message;


		if (type == 1 || type == 3 || type == 4) { //start or stop or arrived
			logger.debug("send start/stop/arrived message.");
			sendBroadcastMessage(message);

			// Only a start message begins the resend chain; removing message 3 first keeps a
			// single chain even if one was pending.
			if (type == 1) {
				handler.removeMessages(3);
				handler.sendEmptyMessageDelayed(3, resendInterval);
			}
		}

		if (googleMap != null) {
			if (started) {
				// Counts messages drawn since the last reset; only the first matters for the check
				// below.
				pathSegmentCount++;

				// On the first message after start, a non-GPS update replaces the network path,
				// dropping the start point that startSafeReturn added to it.
				if (pathSegmentCount == 1 && message.getProvider() == 2) {
					networkPath = MapHelper.createDefaultNetworkPolylineOptions();
				}

				LatLng current = new LatLng(message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude());

				// pathMode is 1 when provider 1 updates have extended networkPath since the last
				// message; this joins that stretch to the current point, draws it and starts an
				// empty network path for the next stretch.
				if (pathMode == 1) {
					networkPath.add(current);
					googleMap.addPolyline(networkPath);

					networkPath = MapHelper.createDefaultNetworkPolylineOptions();
				}

				pathMode = 2;
				// Every message point then extends gpsPath, whatever its provider, and the whole
				// path is drawn again.
				gpsPath.add(new LatLng(message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude()));
				googleMap.addPolyline(gpsPath);
			}

			updateCamera();

			// Only safe return has a destination to measure progress against.
			if (!isShareLocation()) { // safereturn
				updateDistances();
			}
		}
	}

	/**
	 * Reset to 0 in resetState and incremented per drawn message in sendStatusMessage.
	 */
	private long pathSegmentCount;

	/**
	 * Reads currentLocation for the distance, so callers must have received a location first.
	 * Marks distances and enables the start button; the map click, place search and list dialog
	 * all end here.
	 */
	private void selectDestination(UserDestinationFragment.Destination dest) {
		// The destination text is made visible on the first pick; a repeat pick of the same
		// coordinates returns just after this with nothing else changed.
		if (selectedDestination == null) {
			destSelectView.setVisibility(View.VISIBLE);
		}

		if (selectedDestination != null &&
				    selectedDestination.getLatitude() == dest.getLatitude()
				    && selectedDestination.getLongitude() == dest.getLongitude()) {
			return;
		}

		selectedDestination = dest;
		destAddress = selectedDestination.getFullAddress();
		destAddressView.setText(selectedDestination.getAddress());
		destSelectView.setText(selectedDestination.getAddress());

		destLocation = new Location("");
		destLocation.setLatitude(selectedDestination.getLatitude());
		destLocation.setLongitude(selectedDestination.getLongitude());

		// Straight-line meters from the current position, e.g. 1500.0, shown through
		// DistanceFormatter.
		distanceToDest = currentLocation.distanceTo(destLocation);
		destListItem.setText(getString(StringRes.src_f_us_select_dest_distance, DistanceFormatter.formatDistance(distanceToDest)));
		destListItem.setOvalColor(Color.RED);

		startButton.setEnabled(true);
		// skipCamera is set only for this call, forcing bounds framing so the new destination is
		// on screen.
		skipCamera = true;
		updateCamera();
		skipCamera = false;

		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Returns the map and views to destination selection; it leaves the tracker and handler alone,
	 * which close and requestRevert handle.
	 */
	private void resetState() {
		initialized = true;
		destItem.setOvalColor(null);
		currentItem.setOvalColor(null);
		startItem.setOvalColor(null);
		destListItem.setOvalColor(null);

		pathSegmentCount = 0;

		if (googleMap != null) {
			googleMap.clear();
		}

		if (startMarker != null) {
			startMarker = null;
		}

		if (destMarker != null) {
			destMarker = null;
		}

		// currentMarkerOptions exists only after the first location update, which happened on a
		// ready map, so the current marker is restored after clear(); updateCamera below moves it
		// to currentLocation.
		if (currentMarkerOptions != null) {
			currentMarker = googleMap.addMarker(currentMarkerOptions);
		}

		gpsPath = MapHelper.createDefaultGpsPolylineOptions();
		networkPath = MapHelper.createDefaultNetworkPolylineOptions();
		messageIdentity.set(0);

		selectLayout.setVisibility(View.VISIBLE);
		destItem.setVisibility(View.GONE);
		startItem.setVisibility(View.GONE);
		currentItem.setVisibility(View.GONE);
		destSelectView.setVisibility(View.GONE);
		destMarkerInfoLayout.setVisibility(View.VISIBLE);

		destListItem.setText(getString(StringRes.src_f_us_select_dest));
		destItem.setText(getString(StringRes.src_f_us_dest));
		destAddressView.setText(null);
		startAddressView.setText(null);
		destSelectView.setText(null);

		selectedDestination = null;
		startLocation = null;
		destLocation = null;
		startButton.setVisibility(View.VISIBLE);
		updateCamera();

		// Rerunning the type listener with the checked button reapplies the mode rules: start
		// button enablement, destination list visibility and removal of the dest marker in share
		// mode.
		typeChangeListener.onCheckedChanged(typeRadioGroup, typeRadioGroup.getCheckedRadioButtonId());

		AppCompatActivity compatActivity = activity;

		if (compatActivity != null) {
			compatActivity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Sends at once when the current location already has an address; otherwise geocodes
	 * asynchronously and sends from the callback only if ActivityUtils.isSafe passes for this
	 * fragment at that time, so the message is not sent otherwise.
	 */
	private void resolveAddressAndSend(final ReceiverMessage.ShareLocationMessage message) {
		if (message.getCurrentLocation().getAddress() == null) {
			GeoUtils.getGeoLocationAddressAsync(activity, message.getCurrentLocation().getLatitude(), message.getCurrentLocation().getLongitude(),
					new GeoUtils.GeoAddressCallback() {
						@Override
						public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress address) {
							if (ActivityUtils.isSafe(SafeReturnFragment.this)) {
								message.getCurrentLocation().setAddress(address.address);

								sendBroadcastOf(SafeReturnFragment.this, message);
							}
						}
					});
		} else {
			sendBroadcastMessage(message);
		}
	}

	/**
	 * Every broadcast goes through LocalBroadcastManager with an action chosen by the mode and
	 * extras "type", "message" and "receivers".
	 */
	private void sendBroadcastMessage(ReceiverMessage.ShareLocationMessage message) {
		// The start message is skipped here because startSafeReturn has already shown the start
		// address in this view.
		if (message.getType() != 1) {
			currentAddressView.setText(MapHelper.getLocaleSimpleAddress(message.getCurrentLocation().getAddress()));
		}

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
		String action;

		if (isShareLocation()) {
			action = "com.lanravex.android.emergency.service.ACTION_SEND_SHARE_LOCATION_MESSAGE";
		} else {
			action = "com.lanravex.android.emergency.service.ACTION_SEND_SAFE_RETURN_MESSAGE";
		}

		Intent intent = new Intent(action);
		intent.putExtra("type", "normal");
		intent.putExtra("message", message);
		intent.putExtra("receivers", receiverIds);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * getMapAsync delivers onMapReady, which is where location tracking begins.
	 */
	private void initMap() {

		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map);

		mapFragment.getMapAsync(this);
	}

	/**
	 * Frames the map around the known points and keeps the current and dest markers in place. Uses
	 * currentLocation and currentMarker, both present once gpsConnected is true.
	 */
	private void updateCamera() {

		if (!gpsConnected) {
			return;
		}

		LatLngBounds.Builder  boundsBuilder = new LatLngBounds.Builder();
		LatLng start2 = null;
		LatLng current2 = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		LatLng dest2 = !isShareLocation() && selectedDestination != null ? new LatLng(selectedDestination.getLatitude(), selectedDestination
				.getLongitude()) : null;

		// Both branches include the current point and, in safe-return mode, the destination; only
		// a started session adds the start marker.
		if (started) {
			if (startMarker != null) {
				start2 = startMarker.getPosition();
				boundsBuilder.include(startMarker.getPosition());
			}

			boundsBuilder.include(current2);

			if (!isShareLocation() && dest2 != null) {
				boundsBuilder.include(dest2);
			}
		} else {
			boundsBuilder.include(current2);

			if (!isShareLocation() && dest2 != null) {
				boundsBuilder.include(dest2);
			}
		}

		logger.debug("is started?" + started + " [point] start=" + start2 + " current=" + current2 + " dest=" + dest2 + " boundsBuilder="
				             + boundsBuilder);
		currentMarker.setPosition(current2);

		// The dest marker is created on first use and only moved and retitled when its coordinates
		// differ from the selected destination.
		if (dest2 != null) {
			if (destMarker == null) {
				destMarker = googleMap.addMarker(new MarkerOptions()
						                                 .position(dest2)
						                                 .title(getString(StringRes.src_f_us_dest))
						                                 .snippet(selectedDestination.getAddress())
						                                 .icon(MapHelper.getMarkerIcon(Color.RED)));
			} else if (destMarker.getPosition().latitude != dest2.latitude || destMarker.getPosition().longitude != dest2.longitude) {
				destMarker.setPosition(dest2);
				destMarker.setTitle(getString(StringRes.src_f_us_dest));
				destMarker.setSnippet(selectedDestination.getAddress());
			}
		}

		// The very first location update zooms to level 18 on the current point instead of fitting
		// bounds.
		if (locationUpdateCount == 1) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current2, 18));
		} else {
			// Otherwise skipCamera or all-marker mode fits every included point with padding,
			// current-marker mode only recenters without changing zoom, and any other mode leaves
			// the camera where it is.
			boolean allMarker = skipCamera ||
					                    moveCameraMode == ViewIds.moveCameraAllMarker;

			if (!allMarker) {
				if (moveCameraMode == ViewIds.moveCameraCurrentMarker) {
					if (currentMarker != null) {
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
					}
				}

				return;
			}

			int padding = MapHelper.getPadding(activity, mapFragment.getView());

			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
		}
	}

	/**
	 * Reached only after the receiver list has loaded. The start point, address and markers are
	 * set before sendStatusMessage(1) because the start message reads startLocation, startAddress
	 * and destLocation.
	 */
	private void startSafeReturn() {
		wakeUpHandle = WakeLockUtils.createWakeUp(activity, 1, "wakeup_safereturn_fragment");
		sessionId = UuidUtils.getRandUUID().toLowerCase();

		startLocation = currentLocation;
		// getGeoLocationAddress returns the address directly, unlike the async variant used in
		// resolveAddressAndSend and onMarkerClick.
		startAddress = GeoUtils.getGeoLocationAddress(activity, startLocation.getLatitude(), startLocation.getLongitude()).address;
		String simpleAddress = MapHelper.getLocaleSimpleAddress(startAddress);
		startAddressView.setText(simpleAddress);
		currentAddressView.setText(simpleAddress);

		LatLng startPoint = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());

		// Both paths begin at the start point so whichever provider reports first is joined to it.
		gpsPath.add(startPoint);
		networkPath.add(startPoint);

		googleMap.addPolyline(gpsPath);
		googleMap.addPolyline(networkPath);

		startTimestamp = System.currentTimeMillis();
		startElapsed = SystemClock.elapsedRealtime();

		startItem.setOvalColor(Color.BLUE);
		currentItem.setOvalColor(Color.YELLOW);
		destItem.setOvalColor(Color.RED);
		destListItem.setOvalColor(null);

		started = true;
		initialized = false;

		startButton.setEnabled(false);
		startButton.setVisibility(View.GONE);

		selectLayout.setVisibility(View.GONE);

		// Drops any earlier start marker so only one is on the map.
		if (startMarker != null) {
			startMarker.remove();
			startMarker = null;
		}

		startMarker = googleMap.addMarker(
				new MarkerOptions().position(startPoint)
						.title(getString(StringRes.src_f_us_start_point))
						.snippet(startAddressView.getText().toString())
						.icon(MapHelper.getMarkerIcon(Color.BLUE)));

		updateCamera();

		destListItem.setVisibility(View.GONE);
		startItem.setVisibility(View.VISIBLE);
		currentItem.setVisibility(View.VISIBLE);

		// Starts the once-a-second elapsed time subtitle.
		handler.sendEmptyMessage(1);
		sendStatusMessage(1); //start

		if (isShareLocation()) {
			destItem.setVisibility(View.GONE);
			destMarkerInfoLayout.setVisibility(View.GONE);
		} else {
			destItem.setVisibility(View.VISIBLE);
			destMarkerInfoLayout.setVisibility(View.VISIBLE);
			// Measured again from the start point, so updateDistances reports progress relative to
			// where the session began.
			distanceToDest = currentLocation.distanceTo(destLocation);

			updateDistances();
		}

		// Tells listeners of this local broadcast that a session has begun; stopSafeReturn sends
		// the matching finish action.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_BEGIN_SAFERETURN"));

		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Destroys any existing tracker first so only one instance feeds the callbacks, and starts the
	 * once-a-second debug text.
	 */
	private void startLocationTracker() {
		if (locationTracker != null) {
			locationTracker.destory();
			locationTracker = null;
		}

		handler.sendEmptyMessage(2);

		locationTracker = new LocationTracker(activity, this);
		locationTracker.start();
	}

	/**
	 * Cancels messages 1 to 3 but not the fallback 4, releases the wake lock and destroys the
	 * tracker, so no location updates arrive until requestRevert starts a new tracker. The arrival
	 * dialog is dismissed and nulled so a later session can show it again.
	 */
	private void stopSafeReturn() {
		started = false;
		initialized = false;

		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);

		WakeLockUtils.release(wakeUpHandle);

		if (locationTracker != null) {
			locationTracker.destory();
			locationTracker = null;
		}

		if (mqttIntegrator != null) {
			mqttIntegrator.stop();
			mqttIntegrator = null;
		}

		if (arrivalDialog != null &&
				    arrivalDialog.isShowing()) {
			arrivalDialog.dismiss();
		}

		arrivalDialog = null;

		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_FINISH_SAFERETURN"));
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Called from onCreateView; views are bound before initMap because onMapReady and the location
	 * callbacks use them.
	 */
	private void initViews(View view) {
		deviceId = DeviceSession.getDeviceId(activity);
		connectedIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_connected);
		disconnectedIcon = BitmapDescriptorFactory.fromResource(DrawableRes.ic_gps_disconnected);
		currentIcon = disconnectedIcon;

		// Shown at the end of this method while waiting for the first location; the first tracker
		// update dismisses it and cancelling it calls close.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);

		startItem = (ItemDividerView) view.findViewById(ViewIds.startItemView);
		destListItem = (ItemDividerView) view.findViewById(ViewIds.destListItemView);
		destItem = (ItemDividerView) view.findViewById(ViewIds.destItemView);
		currentItem = (ItemDividerView) view.findViewById(ViewIds.currentItemView);

		selectLayout = (LinearLayout) view.findViewById(ViewIds.selectLayout);
		destSelectView = (TextView) view.findViewById(ViewIds.destSelectText);
		startAddressView = (TextView) view.findViewById(ViewIds.startAddressText);
		currentAddressView = (TextView) view.findViewById(ViewIds.currentAddressText);
		destAddressView = (TextView) view.findViewById(ViewIds.destAddressText);
		statusView = (TextView) view.findViewById(ViewIds.statusText);
		startAddressView.setOnClickListener(this);
		currentAddressView.setOnClickListener(this);
		destAddressView.setOnClickListener(this);
		destSelectView.setOnClickListener(this);

		destSearchLayout = (LinearLayout) view.findViewById(ViewIds.destSearchLayout);
		// Looked up in the activity's platform fragment manager, which is why onDestroyView
		// removes it there.
		placeSearchFragment = (PlaceAutocompleteFragment) activity.getFragmentManager().findFragmentById(ViewIds.place_autocomplete_fragment);
		placeSearchFragment.setHint(getString(StringRes.search));
		placeSearchFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
			@Override
			public void onError(Status status) {
				DialogUtils.showDialog(activityOf(SafeReturnFragment.this), getString(StringRes.src_f_us_failed_search_error));
			}

			@Override
			public void onPlaceSelected(Place place) {
				placeSelected(place.getLatLng().latitude, place.getLatLng().longitude);
			}
		});

		startButton = (Button) view.findViewById(ViewIds.startBtn);
		startButton.setOnClickListener(new View.OnClickListener() {
			private void onPositiveConfirmed(DialogInterface dialog, int which) {
				requestStart();
			}

			private void saveDontShowAgain(CheckBox box, DialogInterface dialogInterface) {
				if (box.isChecked()) {
					AppHelper.FlagStore.getInstance(activityOf(SafeReturnFragment.this)).on(Flag.UserSafeReturnBackgroundLocationInfomation).save();
				}
			}

			@Override
			public void onClick(View v) {
				// The flag is stored through FlagStore; once saved, the start button goes straight
				// to requestStart without the dialog.
				if (!AppHelper.FlagStore.getInstance(activityOf(SafeReturnFragment.this)).is(Flag.UserSafeReturnBackgroundLocationInfomation)) {
					DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activityOf(SafeReturnFragment.this));
					CheckBox box = new CheckBox(activityOf(SafeReturnFragment.this));
					box.setText(StringRes.dont_show_again);
					builder.layout.addView(box);

					AlertDialog dialog = builder.builder.setCancelable(false)
							                     .setTitle(StringRes.src_f_usr_210114_6609)
							                     .setMessage(StringRes.src_f_usr_210114_62564)
							                     .setPositiveButton(android.R.string.ok, (dialog2, which) -> onPositiveConfirmed(dialog2, which))
							                     .setNegativeButton(android.R.string.no, null)
							                     .setOnDismissListener((dialog2) -> saveDontShowAgain(box, dialog2))
							                     .create();

					DialogUtils.show(activityOf(SafeReturnFragment.this), dialog);
				} else {
					requestStart();
				}
			}
		});

		typeRadioGroup = (RadioGroup) view.findViewById(ViewIds.selectTypeRadioGroup);
		// The listener is also kept in typeChangeListener so resetState can reapply it for the
		// current selection.
		typeRadioGroup.setOnCheckedChangeListener(typeChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == ViewIds.selectTypeSafereturn) {
					setShareLocation(SafeReturnFragment.this, false);
					startButtonOf(SafeReturnFragment.this).setEnabled(selectedDestOf(SafeReturnFragment.this) != null);
					destListItemOf(SafeReturnFragment.this).setVisibility(View.VISIBLE);

					if (selectedDestOf(SafeReturnFragment.this) != null) {
						updateCameraOf(SafeReturnFragment.this);
					}
				} else {
					setShareLocation(SafeReturnFragment.this, true);
					startButtonOf(SafeReturnFragment.this).setEnabled(true);
					destListItemOf(SafeReturnFragment.this).setVisibility(View.GONE);

					if (destMarkerOf(SafeReturnFragment.this) != null) {
						destMarkerOf(SafeReturnFragment.this).remove();
						setDestMarker(SafeReturnFragment.this, null);
					}
				}

				activityOf(SafeReturnFragment.this).supportInvalidateOptionsMenu();
			}
		});

		destSelectButton = (Button) view.findViewById(ViewIds.destSelectBtn);
		destSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog per click; its listener is stored in destListener so onDestSelected
				// reaches the same selection path.
				UserDestinationListDialogFragment frag = new UserDestinationListDialogFragment();
				setDestListener(SafeReturnFragment.this, new UserDestinationListDialogFragment.OnDestinationSelectedListener() {
					@Override
					public void onSelected(UserDestinationFragment.Destination destination) {
						getLogger().debug("selected dest >> " + destination);
						selectDestinationOf(SafeReturnFragment.this, destination);
					}
				});
				frag.setOnSelectedListener(destListener);

				frag.show(activityOf(SafeReturnFragment.this).getSupportFragmentManager(), "destination_list_dlaog_fragment");
			}
		});

		progressDialog.setMessage(getString(StringRes.src_f_us_get_location_info_wait));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				close();
			}
		});
		DialogUtils.show(activity, progressDialog);

		otherPlaceSearchButton = (Button) view.findViewById(ViewIds.otherPlaceSearchBtn);
		// The other search button stays visible only when the user country is null or "KR" and the
		// default language is "ko", ignoring case; for example country "KR" with language "en"
		// hides it, as does any other country.
		String country = DeviceSession.getUserCountry(activity);

		if (country == null || country.equals("KR")) {
			String lang = Locale.getDefault().getLanguage();
			if (!"KO".equalsIgnoreCase(lang)) {
				otherPlaceSearchButton.setVisibility(View.GONE);
			}
		} else {
			otherPlaceSearchButton.setVisibility(View.GONE);
		}

		otherPlaceMenu = new PopupMenu(activity, otherPlaceSearchButton);
		otherPlaceMenu.getMenu().add(0, 1, 1, getString(StringRes.src_f_us_search_daum));
		otherPlaceMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == 1) {
					Intent intent = new Intent(activityOf(SafeReturnFragment.this), SearchPlaceDaumActivity.class);
					intent.putExtra("homeAsUpEnabled", true);
					// Started on the activity with request code 5, so the result is delivered to
					// the activity and not to this fragment.
					activityOf(SafeReturnFragment.this).startActivityForResult(intent, 5);

					return true;
				}

				return false;
			}
		});
		otherPlaceSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenuOf(SafeReturnFragment.this).show();
			}
		});

		// Each marker info row animates the camera to its marker, and does nothing while the map
		// or that marker is missing.
		LinearLayout startMarkerInfoLayout = (LinearLayout) view.findViewById(ViewIds.startMarkerInfo);
		startMarkerInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (googleMapOf(SafeReturnFragment.this) != null && startMarkerOf(SafeReturnFragment.this) != null) {
					googleMapOf(SafeReturnFragment.this).animateCamera(CameraUpdateFactory.newLatLng(startMarkerOf(SafeReturnFragment.this).getPosition()));
				}
			}
		});

		destMarkerInfoLayout = (LinearLayout) view.findViewById(ViewIds.destMarkerInfo);
		destMarkerInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (googleMapOf(SafeReturnFragment.this) != null && destMarkerOf(SafeReturnFragment.this) != null) {
					googleMapOf(SafeReturnFragment.this).animateCamera(CameraUpdateFactory.newLatLng(destMarkerOf(SafeReturnFragment.this).getPosition()));
				}
			}
		});

		LinearLayout currentMarkerInfoLayout = (LinearLayout) view.findViewById(ViewIds.currentMarkerInfo);
		currentMarkerInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (googleMapOf(SafeReturnFragment.this) != null && currentMarkerOf(SafeReturnFragment.this) != null) {
					googleMapOf(SafeReturnFragment.this).animateCamera(CameraUpdateFactory.newLatLng(currentMarkerOf(SafeReturnFragment.this).getPosition()));
				}
			}
		});

		initMap();
	}

	/**
	 * distanceToCurrent is the straight line from the current point to the destination. With
	 * distanceToDest 1000 and current 300 from the destination, remain is 700 and move is 1000 -
	 * 700 = 300, so move always equals distanceToCurrent.
	 */
	private void updateDistances() {
		distanceToCurrent = currentLocation.distanceTo(destLocation);
		double distanceToRemain = distanceToDest - distanceToCurrent;
		double distanceToMove = distanceToDest - distanceToRemain;

		destItem.setText(getString(StringRes.src_f_us_dest_distance, DistanceFormatter.formatDistance(distanceToDest)));
		currentItem.setText(getString(StringRes.src_f_us_current_location_move_remain, DistanceFormatter.formatDistance(distanceToRemain), DistanceFormatter.formatDistance(distanceToMove)));

		// The confirmation shows once move is within 20 meters; since cancel leaves arrivalDialog
		// set, it does not reappear until stopSafeReturn clears it.
		if (distanceToMove <= 20 && arrivalDialog == null) {
			arrivalDialog = new AlertDialog.Builder(activity)
					                .setMessage(StringRes.src_f_usr_confirm_arrive_destination)
					                .setPositiveButton(android.R.string.yes,
							                new DialogInterface.OnClickListener() {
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
	public void OnLocationNotPermission(String message) {

	}

	/**
	 * Provider 2 updates remove the guess marker and go on to update currentLocation. Provider 1
	 * updates do the same before a session starts, but during a session they only move the grey
	 * guess marker and extend networkPath.
	 */
	@Override
	public void OnLocationTrackerChanged(Location lastLocation, int provider) {
		// Any update cancels the 15 second fallback posted in onMapReady.
		handler.removeMessages(4);

		if (activity == null || activity.isFinishing()) {
			logger.warn("activity is finished.");

			return;
		}

		locationUpdateCount++;
		logger.debug("location[" + locationUpdateCount + " accuracy:" + lastLocation.getAccuracy() + "] >> " + lastLocation);

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (provider == 2) {
			if (guessMarker != null) {
				guessMarker.remove();
				guessMarker = null;
			}
		} else if (provider == 1) {
			// This return comes before currentLocation is assigned, so provider 1 points never
			// become status message points while started.
			if (started) {
				pathMode = 1;
				LatLng location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

				if (guessMarker == null) {
					guessMarker = googleMap.addMarker(
							new MarkerOptions().position(location)
									.title(getString(StringRes.src_f_us_guess_current_location))
									.icon(MapHelper.getMarkerIcon("#c1c1c1")));
				} else {
					guessMarker.setPosition(location);
				}

				networkPath.add(location);
				googleMap.addPolyline(networkPath);
				return;
			}
		}

		if (googleMap != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// The first update that reaches here creates the current marker and enables destination
		// search.
		if (!gpsConnected) {
			gpsConnected = true;
			currentMarkerOptions = new MarkerOptions().position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
								   .title(getString(StringRes.src_f_us_current_location))
								   .icon(currentIcon)
								   .zIndex(1);
			currentMarker = googleMap.addMarker(currentMarkerOptions);

			destSearchLayout.setVisibility(View.VISIBLE);
			destSelectButton.setEnabled(true);
			activity.supportInvalidateOptionsMenu();
		}

		// gpsConnected is already true at this point, so every update goes through
		// GeoUtils.isBetterLocation against currentLocation and rejected ones are dropped.
		if (gpsConnected && !GeoUtils.isBetterLocation(lastLocation, currentLocation)) {
			logger.warn("new location is bad. skip this location info.");
			return;
		}

		// An update with exactly the same coordinates is dropped.
		if (currentLocation != null && currentLocation.getLatitude() == lastLocation.getLatitude() &&
				    currentLocation.getLongitude() == lastLocation.getLongitude()) {
			logger.debug("new location is duplicate.");
			return;
		}

		currentLocation = lastLocation;

		// While started, the camera and path move only when status messages are built, not on each
		// update.
		if (googleMap != null &&
				    !started) {
			updateCamera();
		}
	}

	/**
	 * Connected selects the connected icon and any other status the disconnected one. The marker
	 * is rebuilt only when the icon actually changes, keeping position, title, snippet and z-index
	 * 1 so it draws above the other markers.
	 */
	@Override
	public void OnLocationTrackerGpsStatus(LocationTracker.GpsStatus status) {
		boolean status2;

		if (status == LocationTracker.GpsStatus.Connected) {
			status2 = !currentIcon.equals(connectedIcon);
			currentIcon = connectedIcon;
		} else {
			status2 = !currentIcon.equals(disconnectedIcon);
			currentIcon = disconnectedIcon;
		}

		if (currentMarker != null) {
			if (status2) {
				currentMarkerOptions = new MarkerOptions()
						                       .position(currentMarker.getPosition())
						                       .title(currentMarker.getTitle())
						                       .snippet(currentMarker.getSnippet())
						                       .icon(currentIcon).zIndex(1);
				currentMarker.remove();

				currentMarker = googleMap.addMarker(currentMarkerOptions);
			}
		}
	}

	@Override
	public void onLocationTrackerProviderDisabled(int type) {

	}

	/**
	 * Always returns true. Besides resetState it destroys the tracker and removes every handler
	 * message, including the resend chain and the fallback.
	 */
	public boolean close() {
		resetState();

		if (locationTracker != null) {
			locationTracker.destory();
			locationTracker = null;
		}

		handler.removeCallbacksAndMessages(null);

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		return true;
	}

	public int getMoveCameraMode() {
		return moveCameraMode;
	}

	public UserDestinationFragment.Destination getSelectedDestination() {
		return selectedDestination;
	}

	public boolean isGpsConnected() {
		return gpsConnected;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * False while the map is not ready yet.
	 */
	public boolean isMyLocationEnabled() {
		if (googleMap != null) {
			return googleMap.isMyLocationEnabled();
		}

		return false;
	}

	public boolean isShareLocation() {
		return shareLocation;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * A stored receiver count of 0, which is also the default when none is stored, shows a
	 * snackbar for 10000 ms whose action calls close.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (PrefUtils.get(activity).getInt("currentReceiverCount", 0) == 0) {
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
	 * Zooms to the location behind the tapped address text; both destination texts map to
	 * destLocation, and a null location leaves the map unchanged.
	 */
	@Override
	public void onClick(View v) {
		Location location = null;

		if (v.getId() == ViewIds.startAddressText ||
				    v.getId() == ViewIds.currentAddressText ||
				    v.getId() == ViewIds.destSelectText ||
				    v.getId() == ViewIds.destAddressText) {

			if (v.getId() == ViewIds.startAddressText) {
				if (startLocation != null) {
					location = startLocation;
				}
			}

			if (v.getId() == ViewIds.currentAddressText) {
				if (currentLocation != null) {
					location = currentLocation;
				}
			}

			if (v.getId() == ViewIds.destSelectText) {
				if (destLocation != null) {
					location = destLocation;
				}
			}

			if (v.getId() == ViewIds.destAddressText) {
				if (destLocation != null) {
					location = destLocation;
				}
			}
		}

		if (location != null) {
			MapHelper.zoomPosition(googleMap, location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * MapsInitializer runs before inflating because initViews creates BitmapDescriptors, which
	 * need the Maps library initialized.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (FriendAlarmMainActivity) getActivity();
		app = (EmergencyApplication) activity.getApplicationContext();

		MapsInitializer.initialize(activity);
		rootView = inflater.inflate(LayoutRes.fragment_user_safe_return, container, false);
		initViews(rootView);

		return rootView;
	}

	/**
	 * Does nothing until a destination list dialog has been opened and set destListener.
	 */
	public void onDestSelected(UserDestinationFragment.Destination destination) {
		if (destListener != null) {
			destListener.onSelected(destination);
		}
	}

	/**
	 * Clears all handler messages and the tracker so no callback touches the destroyed views; the
	 * place search fragment is removed only while the activity is not finishing, but the reference
	 * is dropped either way.
	 */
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
		}

		if (emptyReceiverSnackbar != null) {
			emptyReceiverSnackbar.dismiss();
			emptyReceiverSnackbar = null;
		}

		if (placeSearchFragment != null) {
			if (activity != null && !activity.isFinishing()) {
				activity.getFragmentManager().beginTransaction().remove(placeSearchFragment).commit();
			}

			placeSearchFragment = null;
		}

		if (googleMap != null) {
			googleMap.clear();
		}
	}

	/**
	 * Ignored in share mode, during a session, before the first location and for the coordinates
	 * already selected; otherwise the tapped point is geocoded directly and selected.
	 */
	@Override
	public void onMapClick(LatLng position) {
		if (isShareLocation() || started) {
			return;
		}

		if (!gpsConnected) {
			return;
		}

		logger.debug("map click = >> " + position);

		if (selectedDestination != null &&
				    selectedDestination.getLatitude() == position.latitude
				    && selectedDestination.getLongitude() == position.longitude) {
			return;
		}

		UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();
		destination.setAlias(getString(StringRes.src_f_us_direct_select));
		destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, position.latitude, position.longitude).address);
		destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
		destination.setLatitude(position.latitude);
		destination.setLongitude(position.longitude);

		selectDestination(destination);
	}

	@Override
	public void onMapLoaded() {

	}

	/**
	 * Listeners and UI settings are set before tracking starts, and the camera mode is restored
	 * from preferences with all-marker as default.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMapLoadedCallback(this);
		googleMap.setOnMarkerClickListener(this);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);

		int moveCameraMode = PrefUtils.get(activity)
						     .getInt("userMapMoveCameramMode", ViewIds.moveCameraAllMarker);
		requestMoveCameraMode(moveCameraMode);

		boolean isMyLocationEnabled = PrefUtils.get(activity)
						      .getBoolean("userMapMyLocationEnabled", false);
		requestMyLocationEnabled(isMyLocationEnabled);
		startLocationTracker();
		activity.supportInvalidateOptionsMenu();

		// Arms the 15 second fallback that handler message 4 serves if no location arrives.
		handler.sendEmptyMessageDelayed(4, 15000L);
	}

	/**
	 * Returning false lets the map run its default marker click behavior. For the current marker
	 * the geocode callback checks that the marker's clicked position still matches, so an address
	 * for an old position is not shown.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.equals(currentMarker)) {
			final LatLng position = currentMarker.getPosition();

			GeoUtils.getGeoLocationAddressAsync(activity, position.latitude, position.longitude,
					new GeoUtils.GeoAddressCallback() {
						@Override
						public void onAddress(double latitude, double longitude, GeoUtils.GeoAddress address) {
							if (ActivityUtils.isSafe(SafeReturnFragment.this)) {
								if (position.latitude == latitude &&
										    position.longitude == longitude) {
									if (currentMarkerOf(SafeReturnFragment.this) != null) {
										currentMarkerOf(SafeReturnFragment.this).setSnippet(MapHelper.getLocaleSimpleAddress(address.address));
										currentMarkerOf(SafeReturnFragment.this).showInfoWindow();
									}
								}
							}
						}
					});
		}

		return false;
	}

	/**
	 * Same destination building as onMapClick but without its mode, started and location guards;
	 * used by the autocomplete listener.
	 */
	public void placeSelected(double latitude, double longitude) {
		logger.debug("place selected latLng=" + latitude + " / " + longitude);

		LatLng position = new LatLng(latitude, longitude);
		UserDestinationFragment.Destination destination = new UserDestinationFragment.Destination();
		destination.setAlias(getString(StringRes.src_f_us_direct_select));
		destination.setFullAddress(GeoUtils.getGeoLocationAddress(activity, position.latitude, position.longitude).address);
		destination.setAddress(MapHelper.getLocaleSimpleAddress(destination.getFullAddress()));
		destination.setLatitude(position.latitude);
		destination.setLongitude(position.longitude);

		selectDestination(destination);
	}

	/**
	 * Manual arrival confirmation; yes calls showArrivedDialog(true), which sends type 4 and
	 * stops.
	 */
	public boolean requestArrival() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				                     .setMessage(StringRes.src_f_us_q_arrived)
				                     .setPositiveButton(android.R.string.yes,
						                     new DialogInterface.OnClickListener() {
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
	 * A sync for the running session sends a periodic message at once and restarts the 30 second
	 * chain from now; a different or absent session returns false.
	 */
	public boolean requestLocationSync(ShareLocationSyncMessage message) {
		if (sessionId != null &&
				    sessionId.equals(message.getSessionId())) {
			handler.removeMessages(3);
			handler.sendEmptyMessage(3);

			return true;
		}

		logger.debug("current sessionid is not matched. current=" + sessionId + " sync=" + message.getSessionId());

		return false;
	}

	/**
	 * Saved to preferences and applied on the next updateCamera call; always returns true.
	 */
	public boolean requestMoveCameraMode(int mode) {
		PrefUtils.put(activity, "userMapMoveCameramMode", mode);
		this.moveCameraMode = mode;

		return true;
	}

	/**
	 * Returns false without saving anything while the map is not ready.
	 */
	public boolean requestMyLocationEnabled(boolean enabled) {
		if (googleMap != null) {
			PrefUtils.put(activity, "userMyLocationEnabled", enabled);
			googleMap.setMyLocationEnabled(enabled);

			return true;
		}

		return false;
	}


	/**
	 * Resets the screen and starts a fresh tracker, the way back to selection after a stopped
	 * session.
	 */
	public boolean requestRevert() {
		resetState();
		startLocationTracker();

		return true;
	}

	/**
	 * Returns true once the receiver request is sent, not when the session actually starts.
	 * Refuses first in safe-return mode without a destination or within 20 meters of it, then
	 * without an MQTT connection.
	 */
	public boolean requestStart() {
		if (!isShareLocation()) {
			if (selectedDestination == null) {
				DialogUtils.showDialog(activity, getString(StringRes.src_f_us_select_dest_point));

				return false;
			}

			// Measured again here, for example 15.0 meters fails the check below and asks for a
			// different destination.
			distanceToDest = currentLocation.distanceTo(destLocation);
			destListItem.setText(getString(StringRes.src_f_us_select_dest_distance_2, DistanceFormatter.formatDistance(distanceToDest)));

			if (distanceToDest <= 20) {
				DialogUtils.showDialog(activity,
						getString(StringRes.src_f_us_arrived_inout_message_choose_diff_dest, 20));

				return false;
			}
		}

		if (!app.isMqttConnected()) {
			DialogUtils.showDialog(activity, getString(StringRes.src_f_us_not_connected_server));

			return false;
		}

		destListItem.setVisibility(View.GONE);

		progressDialog.setMessage(getString(StringRes.src_f_us_initalizing_wait));
		progressDialog.setCancelable(false);
		DialogUtils.show(activity, progressDialog);

		// Loads the receiver list with the user token parameters; callbacks run on the UI thread
		// and receive the parsed JSON object.
		new HttpRequest()
				.setUrl(app.getConfig().getHttpUrl(activity, "/device/user/receiver/getList.do"))
				.setMethod(HttpRequestOptions.HttpMethod.GET)
				.setResponseBody(HttpRequestOptions.ResponseType.GSON)
				.setUseUiThread(true)
				.addParameterMap(DeviceSession.getUserTokenParameterMap(activity))
				.setListener(new HttpRequestOptions.HttpResponseListener() {
					@Override
					public void onFailure(HttpRequest request) {
						progressDialogOf(SafeReturnFragment.this).dismiss();
					}

					@Override
					public void onSuccess(HttpRequest request, Object response) {
						progressDialogOf(SafeReturnFragment.this).dismiss();
						JsonObject json = (JsonObject) response;

						try {
							// A result other than "success" ends here with only the progress
							// dialog dismissed.
							String result = json.get("result").getAsString();

							if (result.equals("success")) {
								JsonObject extras = json.getAsJsonObject("extras");
								JsonArray list = extras.getAsJsonArray("list");

								if (list.size() == 0) {
									DialogUtils.showDialog(activityOf(SafeReturnFragment.this), getString(StringRes.src_f_us_no_receiver),
											getString(StringRes.src_f_us_no_register_receiver_after_add));
									return;
								}

								// One id per entry, built as receiverId plus "_" plus publishId,
								// e.g. "a" and "b" give "a_b".
								setReceiverIds(SafeReturnFragment.this, new String[list.size()]);

								for (int i = 0; i < list.size(); i++) {
									JsonObject o = list.get(i).getAsJsonObject();
									String id = o.get("receiverId").getAsString() + "_" + o.get("publishId").getAsString();
									receiverIdsOf(SafeReturnFragment.this)[i] = id;
									getLogger().debug("add receiver >> " + id);
								}

								startSafeReturnOf(SafeReturnFragment.this);
							}
						} catch (Exception e) {
							getLogger().error("", e);
							// Any parse error is logged and handled like a failed request, which
							// dismisses the progress dialog.
							onFailure(request);
						}
					}
				}).execute(activity);

		return true;
	}

	/**
	 * Yes sends the stop message (type 3) before stopSafeReturn, while the session and location
	 * are still set.
	 */
	public boolean requestStop() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				                     .setMessage(StringRes.src_f_us_q_stop)
				                     .setPositiveButton(android.R.string.yes,
						                     new DialogInterface.OnClickListener() {
							                     @Override
							                     public void onClick(DialogInterface dialog, int which) {
								                     sendStatusOf(SafeReturnFragment.this, 3);
								                     stopSafeReturnOf(SafeReturnFragment.this);
							                     }
						                     })
				                     .setNegativeButton(android.R.string.no, null)
				                     .create();
		DialogUtils.show(activity, dialog);

		return true;
	}


	/**
	 * Static accessors and setters used by the handler and the anonymous listeners to reach this
	 * fragment's fields and methods.
	 */
	static FriendAlarmMainActivity activityOf(SafeReturnFragment outer) {
		return outer.activity;
	}

	static Handler handlerOf(SafeReturnFragment outer) {
		return outer.handler;
	}

	static TextView statusViewOf(SafeReturnFragment outer) {
		return outer.statusView;
	}

	static ProgressDialog progressDialogOf(SafeReturnFragment outer) {
		return outer.progressDialog;
	}

	static ReceiverMessage.ShareLocationMessage lastMessageOf(SafeReturnFragment outer) {
		return outer.lastMessage;
	}

	static LocationTracker locationTrackerOf(SafeReturnFragment outer) {
		return outer.locationTracker;
	}

	static long startElapsedOf(SafeReturnFragment outer) {
		return outer.startElapsed;
	}

	static GoogleMap googleMapOf(SafeReturnFragment outer) {
		return outer.googleMap;
	}

	static Marker startMarkerOf(SafeReturnFragment outer) {
		return outer.startMarker;
	}

	static Marker currentMarkerOf(SafeReturnFragment outer) {
		return outer.currentMarker;
	}

	static Marker destMarkerOf(SafeReturnFragment outer) {
		return outer.destMarker;
	}

	static ItemDividerView destListItemOf(SafeReturnFragment outer) {
		return outer.destListItem;
	}

	static UserDestinationFragment.Destination selectedDestOf(SafeReturnFragment outer) {
		return outer.selectedDestination;
	}

	static Button startButtonOf(SafeReturnFragment outer) {
		return outer.startButton;
	}

	static PopupMenu popupMenuOf(SafeReturnFragment outer) {
		return outer.otherPlaceMenu;
	}

	/**
	 * The flag is passed straight through as showArrivedDialog's isAutoDetected.
	 */
	static void confirmArrival(SafeReturnFragment outer, boolean isInOut) {
		outer.showArrivedDialog(isInOut);
	}

	static void setDestMarker(SafeReturnFragment outer, Marker marker) {
		outer.destMarker = marker;
	}

	static void setDestListener(SafeReturnFragment outer, UserDestinationListDialogFragment.OnDestinationSelectedListener listener) {
		outer.destListener = listener;
	}

	static void selectDestinationOf(SafeReturnFragment outer, UserDestinationFragment.Destination destination) {
		outer.selectDestination(destination);
	}

	static void sendBroadcastOf(SafeReturnFragment outer, ReceiverMessage.ShareLocationMessage message) {
		outer.sendBroadcastMessage(message);
	}

	static void resolveAndSendOf(SafeReturnFragment outer, ReceiverMessage.ShareLocationMessage message) {
		outer.resolveAddressAndSend(message);
	}

	static String[] receiverIdsOf(SafeReturnFragment outer) {
		return outer.receiverIds;
	}

	static void sendStatusOf(SafeReturnFragment outer, int type) {
		outer.sendStatusMessage(type);
	}

	static void setReceiverIds(SafeReturnFragment outer, String[] receiverIds) {
		outer.receiverIds = receiverIds;
	}

	static void setShareLocation(SafeReturnFragment outer, boolean shareLocation) {
		outer.shareLocation = shareLocation;
	}

	static void startSafeReturnOf(SafeReturnFragment outer) {
		outer.startSafeReturn();
	}

	static void updateCameraOf(SafeReturnFragment outer) {
		outer.updateCamera();
	}

	static Logger getLogger() {
		return logger;
	}

	static long getResendInterval() {
		return resendInterval;
	}

	static void stopSafeReturnOf(SafeReturnFragment outer) {
		outer.stopSafeReturn();
	}
}
