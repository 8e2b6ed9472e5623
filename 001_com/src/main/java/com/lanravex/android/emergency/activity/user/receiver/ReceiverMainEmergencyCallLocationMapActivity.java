/*
 * Shows the stored location history of one emergency call as a list and a map, then follows newly
 * broadcast locations live. updateUi reads deviceId, uid and type from the intent, attaches either
 * the Google or the Kakao map fragment according to defaultMapType, and starts LoadMessagesTask,
 * which queries the local SQLite table off the main thread and fills the list adapter. The query
 * may finish before the map is ready, so showAllOnMap checks mapLoaded and otherwise sets
 * showPending; the fragment's map-ready callback then sets mapLoaded and calls showAllOnMap again.
 * The adapter holds the points. The map draws from it, and list taps and broadcasts move the
 * marker through the activity's showMarker, which forwards to whichever fragment is attached.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.activity.user.BaseUserFragment;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage.EmergencyCallLocationMessage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.MapHelper;

import ui.KakaoBalloonAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.daum.mf.map.api.CameraPosition;
import net.daum.mf.map.api.CameraUpdate;
import net.daum.mf.map.api.CameraUpdateFactory;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPointBounds;
import net.daum.mf.map.api.MapPolyline;
import net.daum.mf.map.api.MapView;

/**
 * 구급상황 목록 > 위치정보보기 > 지도 보기. 수신된 위치 메시지를 지도에 표시한다.
 */

public class ReceiverMainEmergencyCallLocationMapActivity extends BaseActivity {

	/**
	 * Action for broadcasts that carry one new location; register subscribes to it, and
	 * handleBroadcastMessage expects the message as the serializable extra "message".
	 */
	public static final String ACTION_ADD_CONTROL_LOCATION_MESSAGE = "com.lanravex.android.emergency.receiver.ACTION_ADD_CONTROL_LOCATION_MESSAGE";

	/**
	 * Used by LoadMessagesTask on its background thread to parse the JSON stored in the data
	 * column.
	 */
	private final Gson gson = new Gson();
	private ReceiverMainEmergencyCallLocationMapActivity activity;
	private String deviceId;
	private String uid;
	/**
	 * Query keys read from the intent in updateUi; a type of "R" or "A" loads every command for
	 * the device and uid, any other type loads only command 21005.
	 */
	private String type;
	private KakaoMapFragment kakaoMapFragment;
	/**
	 * Both fragments are created in updateUi but only the one matching defaultMapType is attached,
	 * so every call into them must use the same defaultMapType test.
	 */
	private GoogleMapFragment googleMapFragment;
	private MessageListAdapter adapter;
	private ListView listView;
	private boolean mapLoaded;
	/**
	 * mapLoaded is set by the attached fragment once its map is ready; showPending records that
	 * showAllOnMap was called earlier and must be replayed at that moment.
	 */
	private boolean showPending;
	private PolylineOptions gpsPolyline;
	private PolylineOptions networkPolyline;
	/**
	 * Activity-level polyline options and bounds, created in initMap from begin;
	 * handleBroadcastMessage appends each live point to gpsPolyline.
	 */
	private LatLngBounds.Builder boundsBuilder;

	/**
	 * List row that inflates its layout once and keeps its child views, so getView can refill a
	 * recycled row without new lookups.
	 */
	private class ListRowView extends LinearLayout {

		private TextView timeView;
		private TextView addressView;
		private ImageView providerIcon;

		public ListRowView(int _layoutResId) {
			super(context);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot true, inflate returns this row itself, and the lookups below
			// search the children it just received.
			View childView = inflater.inflate(_layoutResId, this, true);

			timeView = childView.findViewById(ViewIds.timeText);
			addressView = childView.findViewById(ViewIds.addressText);
			providerIcon = childView.findViewById(ViewIds.providerImage);
		}

	}

	/**
	 * Raw ArrayAdapter whose items are EmergencyCallLocationMessage objects in load and arrival
	 * order.
	 */
	private class MessageListAdapter extends ArrayAdapter {

		private final int layoutResId;

		public MessageListAdapter(int layoutResId) {
			super(context, layoutResId, new ArrayList());

			this.layoutResId = layoutResId;
		}

		/**
		 * Copies the items into a new typed list, so a map fragment iterates a snapshot rather
		 * than the live adapter.
		 */
		public ArrayList<EmergencyCallLocationMessage> getAllList() {

			ArrayList<EmergencyCallLocationMessage> list = new ArrayList<>();

			for (int i = 0; getCount() > i; i++) {
				list.add((EmergencyCallLocationMessage) getItem(i));
			}

			return list;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			// ListView only hands back rows that this method created, so the cast holds; null
			// means a new row is needed.
			ListRowView listRowView = (ListRowView) view;

			if (listRowView == null) {
				listRowView = new ListRowView(layoutResId);
			}

			EmergencyCallLocationMessage msg = (EmergencyCallLocationMessage) getItem(pos);

			listRowView.timeView.setText(DateUtils.getDateTime("HH:mm:ss", new Date(msg.getTimestamp())));

			listRowView.addressView.setText(msg.getAddr());

			// Provider 1 gets icons_provider1; any other value, including 0, gets icons_provider2.
			if (msg.getProvider() == 1) {
				listRowView.providerIcon.setBackgroundResource(DrawableRes.icons_provider1);
			} else {
				listRowView.providerIcon.setBackgroundResource(DrawableRes.icons_provider2);
			}

			return listRowView;
		}
	}

	/**
	 * Static and holding only a weak reference, so a slow query does not keep a closed activity
	 * alive; each callback fetches the activity again and does nothing if it is gone or finishing.
	 */
	private static class LoadMessagesTask extends AsyncTask<Void, Void, Void> {

		private WeakReference activityRef;
		/**
		 * Filled on the background thread and read in onPostExecute.
		 */
		List results;

		private LoadMessagesTask(ReceiverMainEmergencyCallLocationMapActivity context) {
			results = new ArrayList();
			this.activityRef = new WeakReference<ReceiverMainEmergencyCallLocationMapActivity>(context);
		}

		@Override
		protected Void doInBackground(Void... params) {

			ReceiverMainEmergencyCallLocationMapActivity act = (ReceiverMainEmergencyCallLocationMapActivity) activityRef
					.get();

			if (act != null && !act.isFinishing()) {

				SmartCityDatabaseHelper helper = new SmartCityDatabaseHelper(act);
				SQLiteDatabase db = helper.getWritableDatabase();

				Cursor cursor = null;

				try {

					String[] projection = new String[] { "seq", "uid", "cmd", "data" };

					String selection;
					String[] selectionArgs;

					// A null type throws here inside the try, so it is logged, results stay empty
					// and the not-found dialog appears.
					if (act.type.equals("R") || act.type.equals("A")) {
						selection = "device_id = ? and uid = ?";
						selectionArgs = new String[] { act.deviceId, act.uid };
					} else {
						selection = "device_id = ? and uid = ? and cmd = ?";
						selectionArgs = new String[] { act.deviceId, act.uid, String.valueOf(21005) };
					}

					// Ascending seq keeps the points in stored order, so the last item is the
					// newest one, which showMap marks.
					String sortOrder = "seq asc ";

					cursor = db.query("receiver_emergency_call_message", projection, selection, selectionArgs, null,
							null, sortOrder);

					act.log.info("fetch emergency call datas ... [" + cursor.getCount() + "]");

					List<EmergencyCallLocationMessage> messages = new ArrayList<>();

					while (cursor.moveToNext()) {

						long key = cursor.getLong(cursor.getColumnIndex("seq"));

						String uid = cursor.getString(cursor.getColumnIndex("uid"));

						int cmd = cursor.getInt(cursor.getColumnIndex("cmd"));

						String data = cursor.getString(cursor.getColumnIndex("data"));

						EmergencyCallLocationMessage msg = null;

						// Only commands 21005 and 21010 are parsed; rows with any other command
						// leave msg null and are logged and skipped below.
						switch (cmd) {

						case 21005:
						case 21010:

							msg = act.gson.fromJson(data, EmergencyCallLocationMessage.class);

							break;

						}

						if (msg == null) {
							act.log.error("convert failed. msg cmd = " + cmd);
							continue;
						}

						// The stored address is replaced by the short locale form before it
						// reaches the list or the marker.
						msg.setAddr(MapHelper.getLocaleSimpleAddress(msg.getAddr()));

						act.log.debug(">>>>>>>>>>>>>>>> db seq: " + key + ",uid: " + uid + ", cmd: " + cmd
								+ ", data: " + data);
						results.add(msg);
					}

				} catch (Exception e) {
					// An exception ends the loop, but rows already parsed stay in results and are
					// still shown.
					act.log.error("", e);
				} finally {
					// The cursor and database are closed in finally, so they are released whether
					// the query succeeds or fails.
					SmartCityDatabaseHelper.close(cursor);
					SmartCityDatabaseHelper.close(db);
				}

			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			ReceiverMainEmergencyCallLocationMapActivity act = (ReceiverMainEmergencyCallLocationMapActivity) activityRef
					.get();
			if (null != act && !act.isFinishing()) {
				// Clearing first keeps a repeated load from duplicating rows.
				act.adapter.clear();
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			ReceiverMainEmergencyCallLocationMapActivity act = (ReceiverMainEmergencyCallLocationMapActivity) activityRef
					.get();
			if (null != act && !act.isFinishing()) {
				// With no rows the map is left untouched and showAllOnMap is never called, so
				// showPending stays false.
				if (results.isEmpty()) {
					DialogUtils.showDialog(act, act.getString(StringRes.src_a_rmeclm_not_found_loc_data));
					return;
				}

				act.adapter.addAll(results);
				act.adapter.notifyDataSetChanged();
				// Draws now, or defers until the map fragment reports it is ready.
				act.showAllOnMap();
			}
		}
	}

	/**
	 * Hosts the Kakao MapView; onMapViewInitialized plays the map-ready role for the activity.
	 */
	public static class KakaoMapFragment extends BaseUserFragment implements MapView.MapViewEventListener {
		private MapView mapView;
		private MapPolyline gpsPolyline;
		private MapPolyline networkPolyline;
		private ReceiverMainEmergencyCallLocationMapActivity activity;

		public KakaoMapFragment() {
		}

		public KakaoMapFragment(ReceiverMainEmergencyCallLocationMapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAttach(@NonNull Context context) {
			super.onAttach(context);
			// When the system recreates the fragment through the no-argument constructor, this
			// restores the activity reference that the listener and balloon adapter need.
			if (context instanceof ReceiverMainEmergencyCallLocationMapActivity) {
				activity = (ReceiverMainEmergencyCallLocationMapActivity) context;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(LayoutRes.fragment_kakaomap_default, container, false);

			mapView = view.findViewById(ViewIds.kakaomap_view);
			mapView.setDaumMapApiKey(getString(StringRes.kakao_app_key_user));
			mapView.setMapViewEventListener(this);
			mapView.setMapType(MapView.MapType.Standard);

			mapView.setCalloutBalloonAdapter(new KakaoBalloonAdapter(activity));

			return view;
		}

		@Override
		public void onMapViewInitialized(MapView mapView) {

			// The polylines exist only after initialization, and showMap relies on them; the
			// activity's mapLoaded gate keeps showMap from running before this point.
			gpsPolyline = MapHelper.createKakaoGpsPolylineOptions();
			networkPolyline = MapHelper.createKakaoNetworkPolylineOptions();

			logger.debug(">>>>>>>>>>>>>>> kakaomap init ");
			System.out.println(">>>>>>>> mapLoad " + activity.showPending);
			// Mark the map ready, then replay a load that finished before initialization.
			activity.mapLoaded = true;

			if (activity.showPending) {
				activity.showAllOnMap();
			}
		}

		/**
		 * Adds every point to the bounds and to the GPS polyline, adds both polylines to the map,
		 * fits the camera to the bounds, then places the marker.
		 */
		public void showMap(ArrayList<EmergencyCallLocationMessage> datas) {

			MapPointBounds boundsBuilder = new MapPointBounds();

			for (int i = 0; i < datas.size(); i++) {
				EmergencyCallLocationMessage msg = datas.get(i);

				logger.debug(">>>>>>>>> Kakao showMap " + msg.toString());
				MapPoint latLng = MapPoint.mapPointWithGeoCoord(msg.getLatitude(), msg.getLongitude());
				boundsBuilder.add(latLng);
				gpsPolyline.addPoint(latLng);
			}

			mapView.addPolyline(networkPolyline);
			mapView.addPolyline(gpsPolyline);

			CameraUpdate cu = CameraUpdateFactory.newMapPointBounds(boundsBuilder,
					MapHelper.getPadding(activity, mapView));
			mapView.moveCamera(cu);

			// The marker goes on the last entry, the newest point given the seq ascending order.
			EmergencyCallLocationMessage list = null;
			if (datas.size() == 0) {
				list = datas.get(0);
			} else {
				list = datas.get(datas.size() - 1);
			}

			if (list != null) {
				showMarker(list.getLatitude(), list.getLongitude(), list.getAddr());
			}
		}

		/**
		 * Each call adds a new yellow pin at the point, labelled with the address, animates the
		 * camera to zoom level 3 and selects the pin so its balloon opens.
		 */
		public void showMarker(double lat, double lon, String addr) {
			logger.debug(">>>>>>>>>>>>>> showMarker  " + lon + ", " + lat + ", " + addr);
			MapPoint point = MapPoint.mapPointWithGeoCoord(lat, lon);
			MapPOIItem marker = new MapPOIItem();
			marker.setItemName(getString(StringRes.src_a_rmeclm_address) + ": " + addr);
			marker.setMapPoint(point);
			marker.setMarkerType(MapPOIItem.MarkerType.YellowPin);
			CameraPosition location = new net.daum.mf.map.api.CameraPosition(point, 3f);
			mapView.addPOIItem(marker);
			mapView.animateCamera(CameraUpdateFactory.newCameraPosition(location));
			mapView.selectPOIItem(marker, true);
		}

		@Override
		public void updateEmergencyCallStatus(com.lanravex.android.emergency.service.UserNotificationCenter.NotificationStatus stauts) {

		}

		// MapViewEventListener

		@Override
		public void onMapViewCenterPointMoved(MapView arg0, MapPoint arg1) {

		}

		/**
		 * These listener callbacks are required by MapViewEventListener and do nothing here.
		 */
		@Override
		public void onMapViewDoubleTapped(MapView arg0, MapPoint arg1) {

		}

		@Override
		public void onMapViewDragEnded(MapView arg0, MapPoint arg1) {

		}

		@Override
		public void onMapViewDragStarted(MapView arg0, MapPoint arg1) {

		}

		@Override
		public void onMapViewLongPressed(MapView arg0, MapPoint arg1) {

		}

		@Override
		public void onMapViewMoveFinished(MapView arg0, MapPoint arg1) {

		}

		@Override
		public void onMapViewSingleTapped(MapView arg0, MapPoint arg1) {

		}

		@Override
		public void onMapViewZoomLevelChanged(MapView arg0, int arg1) {

		}
	}

	/**
	 * getMapAsync leads to onMapReady, which stores the map and registers the load callback;
	 * onMapLoaded then sets mapLoaded on the activity and replays a pending showAllOnMap.
	 */
	public static class GoogleMapFragment extends BaseUserFragment implements OnMapReadyCallback,
			GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener {

		private ReceiverMainEmergencyCallLocationMapActivity activity;
		private View rootView;
		private GoogleMap googleMap;
		private PolylineOptions gpsPolyline;
		private PolylineOptions networkPolyline;
		private Marker marker;

		public GoogleMapFragment() {
		}

		public GoogleMapFragment(ReceiverMainEmergencyCallLocationMapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAttach(@NonNull Context context) {
			super.onAttach(context);
			if (context instanceof ReceiverMainEmergencyCallLocationMapActivity) {
				activity = (ReceiverMainEmergencyCallLocationMapActivity) context;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			rootView = inflater.inflate(LayoutRes.fragment_googlemap_default, container, false);

			SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(
					ViewIds.map);

			// onMapReady is delivered asynchronously, so googleMap stays null until then; nothing
			// calls showMap before mapLoaded is set, which comes later.
			supportMapFragment.getMapAsync(this);

			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> onCreateView  ");

			return rootView;
		}

		@Override
		public void onMapLoaded() {
			System.out.println(">>>>>>>>>>>>>>>>>> mapLoad " + activity.showPending);

			activity.mapLoaded = true;

			if (activity.showPending) {
				activity.showAllOnMap();
			}
		}

		@Override
		public void onMapReady(@NonNull GoogleMap map) {

			googleMap = map;

			// onMapLoaded fires after the map has finished rendering, which is later than
			// onMapReady, so drawing waits for that point.
			map.setOnMapLoadedCallback(this);

			map.getUiSettings().setMapToolbarEnabled(false);
			map.setInfoWindowAdapter(MapHelper.createDefaultInfoWindowAdapter(activity));
		}

		@Override
		public boolean onMarkerClick(@NonNull Marker arg0) {
			return false;
		}

		/**
		 * Creates fresh polyline options on each call, adds every point to the bounds and the GPS
		 * line, draws both lines, fits the camera and marks the last point.
		 */
		public void showMap(ArrayList<EmergencyCallLocationMessage> datas) {

			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
			networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();

			for (int i = 0; i < datas.size(); i++) {
				EmergencyCallLocationMessage msg = datas.get(i);

				logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> LocadtionMessage  " + msg.toString());

				LatLng latLng = new LatLng(msg.getLatitude(), msg.getLongitude());

				// LatLngBounds.Builder.build throws on an empty builder; showAllOnMap returns
				// early for an empty adapter, so at least one point is included.
				boundsBuilder.include(latLng);
				gpsPolyline.add(latLng);
			}

			googleMap.addPolyline(networkPolyline);
			googleMap.addPolyline(gpsPolyline);

			// Padding comes from the helper, measured against this fragment's view.
			int padding = MapHelper.getPadding(activity, getView());
			com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory
					.newLatLngBounds(boundsBuilder.build(), padding);

			googleMap.animateCamera(cu);

			EmergencyCallLocationMessage list = null;
			if (datas.size() == 0) {
				list = datas.get(0);
			} else {
				list = datas.get(datas.size() - 1);
			}

			if (list != null) {
				showMarker(list.getLatitude(), list.getLongitude(), list.getAddr());
			}
		}

		/**
		 * Does nothing until the map has loaded; afterwards one marker is reused, moved to the new
		 * point and given the new address, and the camera zooms to level 16 there.
		 */
		private void showMarker(double lat, double lon, String addr) {
			if (activity.mapLoaded) {
				LatLng latLng = new LatLng(lat, lon);

				if (marker == null) {
					marker = googleMap.addMarker(new MarkerOptions()
							.position(latLng)
							.title(getString(StringRes.src_a_rmeclm_address))
							.snippet(addr)
							.icon(MapHelper.getMarkerIcon(Color.YELLOW)));

				} else {
					marker.setPosition(latLng);
					marker.setSnippet(addr);
				}

				if (marker.isInfoWindowShown()) {
					marker.showInfoWindow();
				}

				googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 16f));
			}
		}

		@Override
		public void updateEmergencyCallStatus(com.lanravex.android.emergency.service.UserNotificationCenter.NotificationStatus stauts) {

		}
	}

	/**
	 * Called from begin, so these objects exist before any broadcast can append to gpsPolyline.
	 */
	private void initMap() {
		boundsBuilder = new LatLngBounds.Builder();
		gpsPolyline = MapHelper.createDefaultGpsPolylineOptions();
		networkPolyline = MapHelper.createDefaultNetworkPolylineOptions();
	}

	@Override
	protected void begin() {
		initMap();
	}

	@Override
	protected void create() {

		// The theme and action bar colour are applied only when the app config has a target.
		if (app.getConfig().getTarget() != null) {
			setTheme(StyleIds.AppTheme);

			ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.color_primary_dark));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(LayoutRes.activity_receiver_main_emergency_call_location_map);

		// Kept in the activity field for code that needs the activity instance.
		activity = this;
	}

	@Override
	public void destroy() {
	}

	@Override
	protected void resume() {

	}

	@Override
	protected void pause() {
	}

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void updateUi() {

		// Both fragments receive this activity directly, so showMarker and showAllOnMap can reach
		// them before they are attached.
		googleMapFragment = new GoogleMapFragment(this);
		kakaoMapFragment = new KakaoMapFragment(this);

		deviceId = getIntent().getStringExtra("deviceId");
		uid = getIntent().getStringExtra("uid");
		type = getIntent().getStringExtra("type");
		log.debug(">>>>>>>>>>>> updateUI deviceId = " + deviceId + " uid = " + uid + ", type=" + type);

		getSupportActionBar().setSubtitle(StringRes.src_a_rmeclm_loc_info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentById(ViewIds.mainFrame);

		// Both branches use the same tag, and replace swaps out whatever was in mainFrame.
		if (defaultMapType == MapType.GoogleMap) {

			getSupportFragmentManager().beginTransaction()
					.replace(ViewIds.mainFrame, googleMapFragment, "friend_map_fragment").commit();

		} else {

			getSupportFragmentManager().beginTransaction()
					.replace(ViewIds.mainFrame, kakaoMapFragment, "friend_map_fragment").commit();
		}

		listView = (ListView) findViewById(ViewIds.listView);
		// A tap moves the marker to that row's point through the activity's showMarker.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EmergencyCallLocationMessage msg = (EmergencyCallLocationMessage) adapter.getItem(position);

				ReceiverMainEmergencyCallLocationMapActivity.this.showMarker(msg.getLatitude(), msg.getLongitude(),
						msg.getAddr());

				log.debug(">>>>>>>>>>>>>>>>>>>>>>>> listView onItemClick");
			}
		});

		// The adapter must exist before the task starts, because onPreExecute clears it and
		// onPostExecute fills it.
		this.adapter = new MessageListAdapter(LayoutRes.activity_receiver_main_emergency_call_location_map_list_row);
		listView.setAdapter(adapter);

		// Started last, after the intent keys, the fragment and the adapter are all set.
		BackgroundExecutor.execute(new LoadMessagesTask(this));
	}

	@Override
	protected void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ADD_CONTROL_LOCATION_MESSAGE);

		// Only the location action is subscribed, so handleBroadcastMessage receives nothing else
		// from this filter.
		registerPrivateBroadcastReceiver(filter);
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals(ACTION_ADD_CONTROL_LOCATION_MESSAGE)) {

			EmergencyCallLocationMessage msg = (EmergencyCallLocationMessage) intent.getSerializableExtra("message");

			// check uid
			if (!msg.getUid().equals(uid)) {
				log.warn("different the current uid. break.");
				return;
			}

			LatLng latLng = new LatLng(msg.getLatitude(), msg.getLongitude());
			// The live point goes into the activity's polyline options; the map is not redrawn
			// here.
			gpsPolyline.add(latLng);

			adapter.add(msg);
			adapter.notifyDataSetChanged();
			// Scrolls the list to the row just added, which is the newest point.
			listView.setSelection(adapter.getCount() - 1);

			// Moves the marker to the new point; on Google Maps this does nothing until the map
			// has loaded.
			showMarker(msg.getLatitude(), msg.getLongitude(), msg.getAddr());
		}
	}

	@Override
	protected void handleMessage(Message msg) {

	}

	/**
	 * Draws every loaded point on the attached map, or marks the draw as pending if the map is not
	 * ready.
	 */
	private void showAllOnMap() {

		// 지도 로딩 전이면 로딩 완료 후 다시 표시한다
		if (!this.mapLoaded) {
			log.warn("waiting... map loaded ..");

			this.showPending = true;
			return;
		}

		// An empty adapter leaves the map blank and also keeps the bounds builders from being
		// built with no points.
		if (adapter.isEmpty()) {
			return;
		}

		if (defaultMapType == MapType.GoogleMap) {

			googleMapFragment.showMap(adapter.getAllList());

		} else {

			kakaoMapFragment.showMap(adapter.getAllList());
		}

	}

	/**
	 * Forwards to the attached fragment, chosen by the same defaultMapType test used when it was
	 * attached.
	 */
	private void showMarker(double lat, double lon, String addr) {

		log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> showMarkerSetMap a43");

		if (defaultMapType == MapType.GoogleMap) {

			googleMapFragment.showMarker(lat, lon, addr);

		} else {

			kakaoMapFragment.showMarker(lat, lon, addr);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The action bar home button closes the screen.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
