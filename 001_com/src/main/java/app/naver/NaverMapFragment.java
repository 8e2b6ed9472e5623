/*
 * Shows a map of friend markers, the user's own marker and a location-share or safe-return route
 * for its host activity, and moves the camera to fit them. onCreateView finds or adds a child
 * MapFragment and requests the map asynchronously; onMapReady stores the NaverMap, sets up its UI
 * and then calls the activity's initMap, and the drawing methods return early or fail until that
 * has happened. Friend markers live in a map keyed by device id, while the route lives in four
 * route markers, two polylines and lastMessage, which messageFragmentLoadFinish and
 * resetSafeReturnPath clear and rebuild. Marker taps go through createInfoListener, and a Timer
 * posts a blink message to the activity handler every 500 ms.
 */
package app.naver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmLogActivity;
import com.lanravex.android.emergency.activity.friendalarm.FriendAlarmMainActivity;
import com.lanravex.android.emergency.activity.user.BaseUserFragment;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;
import com.lanravex.android.emergency.service.UserNotificationCenter;
import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.LocationTrackingMode;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.UiSettings;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PolylineOverlay;

import app.config.StringRes;
import app.config.ViewIds;

import com.naver.maps.map.LocationSource;
import com.naver.maps.map.util.MarkerIcons;

import app.model.FriendInfo;

import permission.FragmentBinding;

import app.util.ActivityUtils;
import app.util.AppHelper;
import app.util.DateUtils;
import app.util.DistanceFormatter;
import app.util.GeoUtils;
import app.util.MapHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself for map click, camera change, camera idle and location change events. Nearly
 * every method reads mainActivity, so it must be set by the activity constructor or by
 * onCreateView before any callback or public method runs.
 */
@SuppressWarnings({"unused", "FieldMayBeFinal"})
public class NaverMapFragment extends BaseUserFragment implements OnMapReadyCallback, NaverMap.OnMapClickListener, NaverMap.OnCameraChangeListener, Overlay.OnClickListener, NaverMap.OnCameraIdleListener, NaverMap.OnLocationChangeListener {

    // Newest type-1 entry found in the last loaded message list. It supplies the start point for
    // the start marker and for distances. It is null when the list has no type-1 entry or after a
    // reset.
    private ReceiverMainFragment.ShareLocationData lastMessage;

    private FragmentBinding binding;

    // Stays null until onMapReady, and several methods return early while it is null.
    private NaverMap naverMap;
    private LocationSource locationSource;
    private View rootView;
    private String sessionId;
    // The GPS and network lines are replaced on every load, and both are given the same coordinate
    // list.
    private PolylineOverlay gpsPolyline;
    private PolylineOverlay networkPolyline;

    // Only createBlinkAniMarkerClose sets this flag, and it sets it to false.
    public boolean isMarkerTimerRun = false;
    private int mode = 2;

    // myMarker shows the user; the other four draw the route and are cleared together by
    // removeAllMarker.
    private Marker myMarker;
    private Marker startMarker;
    private Marker destMarker;
    private Marker currentMarker;
    private Marker stopMarker;

    // Follows the live camera zoom through the camera callbacks and is read back from the camera
    // in onMapReady. The value 15 is used only before then.
    private double zoomLevel = 15;

    // Reuses the tracked zoom, so panning to a point keeps the zoom the user last chose.
    public void moveCamera(double latitude, double longitude) {
        moveCamera(latitude, longitude, (float) zoomLevel);
    }

    public void moveCamera(double latitude, double longitude, float zoomLevel) {
        // Needs naverMap to be ready; before onMapReady this call dereferences null.
        CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(new LatLng(latitude, longitude), zoomLevel).animate(CameraAnimation.Easing);
        naverMap.moveCamera(cameraUpdate);
    }

    public static NaverMapFragment newInstance() {
        return new NaverMapFragment();
    }

    private FriendAlarmMainActivity mainActivity;
    // Builds a tap handler for one marker. A null or empty text skips the info window, which is
    // how friend markers get friend handling only. Any marker whose tag is a FriendInfo is also
    // sent to handleFriendClick. It returns false, so the tap is not consumed.
    private Overlay.OnClickListener createInfoListener(String text, Marker marker) {
        return overlay -> {

            if (!TextUtils.isEmpty(text)) {
                MapHelper.createInfoWindow(text, marker, mainActivity);
            }

            if (marker.getTag() instanceof FriendInfo) {
                FriendInfo friend = (FriendInfo) marker.getTag();
                handleFriendClick(friend);
            }
            return false;
        };
    }

    // Checks run in a fixed order. Non-friends, and every friend when the activity's isGimcheonApp
    // check holds, are ignored. An alarm friend opens the alarm log. A location friend who is the
    // selected device opens the receiver screen, and any other location friend opens the bottom
    // sheet. A plain friend opens the bottom sheet as well.
    private void handleFriendClick(FriendInfo friend) {
        if (friend == null) return;

        // 안심 귀가
        if (mainActivity.isGimcheonApp() || !friend.isFriend()) {
            logger.debug(">>>>> 김천 앱이거나 친구가 아님.");
            return;
        }
        if (friend.isAlarm()) {
            Intent intent = new Intent(mainActivity, FriendAlarmLogActivity.class);
            intent.putExtra("deviceId", friend.getDeviceId());
            intent.putExtra("redirectMainFragmentType", ReceiverMainFragment.FragmentType.SafeReturn);
            // Shows the nickname when one is set and falls back to the real name otherwise. The
            // same rule is used at the receiver screen call below.
            intent.putExtra("friendName", friend.getNickname() == null ? friend.getName() : friend.getNickname());
            startActivity(intent);
        } else if (friend.isLocation()) {
            // 친구위치 보기

            if (friend.getDeviceId() != null &&
                friend.getDeviceId().equals(mainActivity.mSelectedDeviceId)) {

                mainActivity.startReceiverMainFragment( friend.getDeviceId(),
                    friend.getNickname() == null ? friend.getName() : friend.getNickname());
            } else if (friend.isFriend()) {
                mainActivity.showBottomSheetMenu();
                mainActivity.bottomSheetPutInData(friend, mainActivity.bottomFriendItemFragment.getItemPosition());
            }
        } else if (friend.isFriend()) {

            mainActivity.showBottomSheetMenu();
            mainActivity.bottomSheetPutInData(friend, mainActivity.bottomFriendItemFragment.getItemPosition());
        }

    }

    // Positions the camera in one of two modes. Mode 0 fits friends and the user marker. Mode 1
    // also fits every route marker and polyline that is attached. A focused friend device then
    // overrides both modes, and any exception is only logged.
    public void MapCamera(int mode, ArrayList<FriendInfo> friend) {

        logger.debug(">>>>>>>>>> naver map MapCamera mode : " + mode);

        LatLngBounds.Builder boundsBUilder = new LatLngBounds.Builder();

        try {
            for (FriendInfo friendInfo : friend) {
                if (friendInfo.getLocation() != null) {
                    // Only a zero latitude counts as no location here; a zero longitude with a
                    // non-zero latitude is still included.
                    if (friendInfo.getLocation().latitude != 0) {
                        LatLng latLng = new LatLng(friendInfo.getLocation().latitude, friendInfo.getLocation().longitude);
                        boundsBUilder.include(latLng);
                    }
                }
            }

            if (myMarker != null) {
                boundsBUilder.include(myMarker.getPosition());
            }
            if (mode == 0) {

                if (!friend.isEmpty()) {
                    LatLngBounds bounds = boundsBUilder.build();

                    // The padding of 200 keeps markers away from the screen edges after fitting.
                    naverMap.moveCamera(CameraUpdate.fitBounds(bounds, 200));
                } else {
                    // With an empty friend list the camera centres on the user marker at the
                    // activity's default zoom. A null myMarker throws here, and the catch below
                    // logs it.
                    CameraPosition cameraposition = new CameraPosition(myMarker.getPosition(), FriendAlarmMainActivity.DEFAULT_MAP_ZOOM_LEVEL);
                    CameraUpdate camUpdate = CameraUpdate.toCameraPosition(cameraposition);
                    naverMap.moveCamera(camUpdate);
                }
            } else if (mode == 1) {

                if (startMarker != null) {
                    if (startMarker.isAdded()) {
                        boundsBUilder.include(startMarker.getPosition());
                    }
                }
                if (destMarker != null) {
                    if (destMarker.isAdded()) {
                        boundsBUilder.include(destMarker.getPosition());
                    }
                }
                if (currentMarker != null) {
                    if (currentMarker.isAdded()) {
                        boundsBUilder.include(currentMarker.getPosition());
                    }
                }
                if (stopMarker != null) {
                    if (stopMarker.isAdded()) {
                        boundsBUilder.include(stopMarker.getPosition());
                    }
                }
                if (gpsPolyline != null) {
                    if (gpsPolyline.isAdded()) {
                        boundsBUilder.include(gpsPolyline.getCoords());
                    }
                }
                if (networkPolyline != null) {
                    if (networkPolyline.isAdded()) {
                        boundsBUilder.include(networkPolyline.getCoords());
                    }
                }

                LatLngBounds bounds = boundsBUilder.build();
                naverMap.moveCamera(CameraUpdate.fitBounds(bounds, 200));
                // The diagonal from the south-west to the north-east corner, as measured by the
                // activity's getDistance. When it is below 100 the route is so small that the
                // fitted zoom is replaced by zoom 16.
                double distance = mainActivity.getDistance(bounds.getSouthWest().latitude, bounds.getSouthWest().longitude, bounds.getNorthEast().latitude, bounds.getNorthEast().longitude);
                if (distance < 100) {
                    naverMap.moveCamera(CameraUpdate.zoomTo(16).animate(CameraAnimation.Easing));
                }
            }
            // When the activity has a focused friend, the camera jumps to that friend at the
            // default zoom. This runs after the mode logic and so overrides it. Each matching
            // entry moves the camera again, so the last match wins.
            if (mainActivity.friendDeviceId != null) {
                for (FriendInfo fi : friend) {
                    if (fi.getDeviceId().equals(mainActivity.friendDeviceId)) {
                        CameraPosition cameraposition = new CameraPosition(new LatLng(fi.getLocation().latitude, fi.getLocation().longitude), FriendAlarmMainActivity.DEFAULT_MAP_ZOOM_LEVEL);
                        CameraUpdate camUpdate = CameraUpdate.toCameraPosition(cameraposition);
                        naverMap.moveCamera(camUpdate);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(">>>>>>>>> MapCamera error : " + e.getMessage());
        }

    }

    // Holds friend markers keyed by device id string. Entries outlive detaching: removeOneMarker
    // and createMarker may take a marker off the map but keep its entry.
    private final HashMap markers = new HashMap();

    // Detaches every stored friend marker and empties the map. myMarker and the route markers are
    // left as they are.
    public void allMarkerDelete() {

        Marker marker = null;
        if (markers.isEmpty() == false) {

            for (Object obj : markers.values()) {
                marker = (Marker) obj;
                logger.debug(">>>>>> allMarkerDelete " + marker);
                if (marker != null) {

                    marker.setMap(null);
                }
            }
            markers.clear();
        }
    }

    // Moves the current-position marker to the newest point: the start location for type 1 and the
    // current location otherwise. The address is looked up in order from the message, then from
    // the database for safe-return data, then by asynchronous geocoding. The marker text is set at
    // once and replaced when geocoding returns.
    public void changeMap(ReceiverMainFragment.ShareLocationData data) {

        if (naverMap == null) {
            return;
        }
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        ReceiverMessage.LocationInfo info = null;
        if (data.getType() == 1) {
            info = data.getStartLocation();
        } else {
            info = data.getCurrentLocation();
        }

        if (info == null) {
            logger.error(("location is null."));
            return;
        }

        LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
        logger.debug(">>>>>>>>>>> changeMap " + latLng);
        // The marker is created on the first call and reused after that. Its tag is the activity's
        // marker colour, not a FriendInfo, so taps show only the info window.
        if (currentMarker == null) {

            currentMarker = new Marker();
            currentMarker.setPosition(latLng);
            currentMarker.setIcon(MarkerIcons.BLACK);
            currentMarker.setIconTintColor(Color.YELLOW);
            currentMarker.setTag(mainActivity.getMarkerColor(data.getDeviceId()));
            currentMarker.setZIndex(1);
            currentMarker.setMap(naverMap);

            String text = getString(StringRes.src_a_rmm_current_location);
            currentMarker.setOnClickListener(createInfoListener(text, currentMarker));

        } else {
            // Detaches the existing marker; it is reattached at the new position below.
            currentMarker.setMap(null);
        }

        // Distance from the start of the last loaded route to this point, or 0 when no route was
        // loaded. This value is shown in the marker text.
        final double distance = lastMessage != null
                ? GeoUtils.distance(lastMessage.getStartLocation().getLatitude(), lastMessage.getStartLocation().getLongitude(), info.getLatitude(), info.getLongitude())
                : 0;

        String address = info.getAddress();
        if (address == null) {
            // 안심귀가 지점만 안심귀가 표에서 (위치공유 지점의 seq 는 다른 표의 것)
            if (data instanceof ReceiverMainFragment.SafeReturnData) {
                address = EmergencyDatabaseDao.getSafeReturnMessageCurrentLocationAddress(mainActivity, data.getSeq());
            }
            if (address == null) {
                synchronized (data) {

                    // The callback may run after the fragment is gone or the marker has been
                    // cleared, so it checks both first.
                    GeoUtils.getGeoLocationAddressAsync(mainActivity, latLng.latitude, latLng.longitude, (latitude, longitude, out) -> {
                        if (!ActivityUtils.isSafe(NaverMapFragment.this) || currentMarker == null) return;

                        // The callback runs only for the coordinates captured for this call. It
                        // rebuilds the text with the resolved address and stores the address in
                        // the safe-return or share-location table by the data's seq, so later
                        // loads skip geocoding.
                        if (MapHelper.positionEqualsForNaverMap(latLng, new LatLng(latitude, longitude))) {

                            String text = getString(StringRes.src_a_rmm_current_location_message, out.address == null ? "" : MapHelper.getLocaleSimpleAddress(out.address), DateUtils.getDurationFormat(data.getDuration()), DistanceFormatter.formatDistance(distance));

                            currentMarker.setOnClickListener(createInfoListener(text, currentMarker));

                            if (data instanceof ReceiverMainFragment.SafeReturnData) {
                                EmergencyDatabaseDao.updateReceiverSafeReturnMessageCurrentLocationAddress(mainActivity, out.address, data.getSeq());
                            } else {
                                EmergencyDatabaseDao.updateReceiverShareLocationMessageCurrentLocationAddress(mainActivity, out.address, data.getSeq());
                            }
                        }
                    });
                }
            }
        }
        // This is the immediate text. While geocoding is pending the address part is empty, and
        // the callback above replaces it.
        String text = getString(StringRes.src_a_rmm_current_location_message, address == null ? "" : MapHelper.getLocaleSimpleAddress(address), DateUtils.getDurationFormat(data.getDuration()), DistanceFormatter.formatDistance(distance));

        currentMarker.setPosition(latLng);
        currentMarker.setIcon(MarkerIcons.BLACK);
        currentMarker.setIconTintColor(Color.YELLOW);
        currentMarker.setMap(naverMap);
        currentMarker.setZIndex(1);

        currentMarker.setOnClickListener(createInfoListener(text, currentMarker));

        boundsBuilder.include(latLng);

        if (startMarker != null) {
            boundsBuilder.include(startMarker.getPosition());
        }

        if (destMarker != null) {
            boundsBuilder.include(destMarker.getPosition());
        }

    }

    // Holds the current blink task so it can be cancelled before a new one is scheduled.
    private TimerTask timerTask = null;

    // A cancelled Timer cannot schedule again, which is why createBlinkAniMarker builds a new one
    // after each cancel.
    private Timer timer = new Timer();

    // Stops any running blink and starts a new task for the friend. The task runs at once and then
    // every 500 ms. A null friend only stops the blink.
    public void createBlinkAniMarker(FriendInfo friend) {
        if (timerTask != null) timerTask.cancel();
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        // 깜빡일 친구가 없으면 멈추기만 한다
        if (friend == null) return;

        timerTask = createTimerTask(friend);
        timer.schedule(timerTask,   0, 500);
    }

    // Cancels the timer without replacing it. A later createBlinkAniMarker replaces it because the
    // field is still non-null. The activity's own blinkEffect is also cancelled.
    public void createBlinkAniMarkerClose() {

        if (timerTask != null) timerTask.cancel();
        isMarkerTimerRun = false;
        if (timer != null) timer.cancel();

        if( mainActivity.blinkEffect != null) {
            mainActivity.blinkEffect.cancel();
        }
    }

    // The task runs on the Timer thread, so it does no map work itself. It sends message 1003
    // carrying the friend to the activity handler, which handles it on that handler's thread.
    public TimerTask createTimerTask(FriendInfo friend) {

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1003;
                message.obj = friend;
                mainActivity.handler.sendMessage(message);
            }
        };
        return timerTask;
    }

    // Only detaches the marker; the entry stays in markers, so createMarker can later reuse it for
    // the same device id.
    public void removeOneMarker(String fromDeviceId) {

        Marker marker = (Marker) markers.get(fromDeviceId);
        if (marker != null) {
            marker.setMap(null);
        } else {
            logger.debug(">>>>>>>> 해당 키에 해당하는 마커가 없습니다.");
        }
    }

    // Draws or redraws one friend's marker. It skips friends whose latitude and longitude are both
    // zero, reuses any marker stored for the device id, and stores the result under that id.
    public void createMarker(FriendInfo friend) {
        if (naverMap == null || friend == null) return;

        // 내 위치ㄴ 친구의 데이터가 없는 경우...
        if (0 == friend.getLocation().latitude && 0 == friend.getLocation().longitude) {
            return;
        }

        Marker marker = new Marker();

        if( !markers.isEmpty()) {
           // May return null when this device has no entry yet; a new marker is made just below.
           marker = (Marker) markers.get(friend.getDeviceId());
            if (marker != null) {
                marker.setMap(null);
                markers.replace(friend.getDeviceId(), marker);
            }
        }
        if( marker == null) {
            marker = new Marker();
        }
        LatLng latLng = new LatLng(friend.getLocation().latitude, friend.getLocation().longitude);

        marker.setPosition(latLng);
        marker.setTag(friend);
        marker.setIcon(
            OverlayImage.fromBitmap(
                mainActivity.createCustomMarker(mainActivity, friend)
            )
        );
        // Zero is the map library's automatic size, so the marker takes the bitmap's own size.
        marker.setWidth(0);
        marker.setHeight(0);
        marker.setForceShowIcon(false);
        marker.setOnClickListener(createInfoListener(null, marker));
        marker.setMap(naverMap);

        // Alarm and location friends are drawn above other friend markers.
        if (friend.isAlarm() || friend.isLocation()) {
            marker.setZIndex(1);
        } else if (friend.isFriend()) {
            marker.setZIndex(0);
        } else {
            marker.setZIndex(0);
        }
        // The marker stays on the map when the friend has an alarm or location, or when
        // isShowInMap is false. In every other case it is detached but still stored.
        if ( friend.isAlarm() || friend.isLocation() || !friend.isShowInMap()) {
        } else {

            marker.setMap(null);
        }
        markers.put(friend.getDeviceId(), marker);
    }

    // Replaces the user marker and fits the camera around the user and every friend with a
    // non-zero position. It uses padding 50 and a 300 ms fly animation, or zooms to the user alone
    // with a 200 ms fly when the friend list is empty. The location is read before the null-map
    // check, so data must carry one.
    public void createMarkerUser(FriendInfo data) {
        LatLng latLng = new LatLng(data.getLocation().latitude, data.getLocation().longitude);

        logger.debug(">>>>>>>>>> naver map createMarkerUser data : " + data);

        if (naverMap == null) {
            return;
        }
        if (myMarker != null) {
            myMarker.setMap(null);
        }

        // Changes the caller's object: its thumbnail path is set to the profile file and it is
        // marked as not a friend before the bitmap is built.
        data.setProfileThumbnailImagePath(AppHelper.getProfileFile(mainActivity, 2).toString());
        data.setFriend(false);

        myMarker = new Marker();
        myMarker.setPosition(latLng);
        myMarker.setIcon(OverlayImage.fromBitmap(mainActivity.createCustomMarker(mainActivity, data)));
        myMarker.setWidth(0);
        myMarker.setHeight(0);
        myMarker.setTag(data);
        myMarker.setZIndex(0);
        myMarker.setMap(naverMap);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(latLng);

        if (mainActivity.mMainFriendList.size() > 0) {

            for (FriendInfo friend : mainActivity.mMainFriendList) {
                if (0 == friend.getLocation().latitude && 0 == friend.getLocation().longitude) {
                    continue;
                }
                LatLng friendLatLng = new LatLng(friend.getLocation().latitude, friend.getLocation().longitude);
                boundsBuilder.include(friendLatLng);
            }
            LatLngBounds bounds = boundsBuilder.build();

            CameraUpdate cameraUpdate = CameraUpdate.fitBounds(bounds, 50).animate(CameraAnimation.Fly, 300);
            naverMap.moveCamera(cameraUpdate);
        } else {
            CameraUpdate cameraUpdate = CameraUpdate.scrollAndZoomTo(latLng, zoomLevel);
            naverMap.moveCamera(cameraUpdate.animate(CameraAnimation.Fly, 200));
        }
        logger.debug(">>>>>>>>>>>> createMarkerUser  friend size :  " + mainActivity.mMainFriendList.size());
    }

    // Handles one message of a route. It creates the start marker once per load, creates the
    // destination marker once for safe-return routes, and for types 3 and 4 replaces the stop
    // marker. It adds each point it draws to boundsBuilder when one is given.
    private void drawRoute(ReceiverMainFragment.ShareLocationData data, LatLngBounds.Builder boundsBuilder) {

        String sessionId = this.sessionId;
        if (sessionId == null || !sessionId.equals(data.getSessionId())) {

            this.sessionId = data.getSessionId();
        }

        // Runs only while startMarker is null, which removeAllMarker ensures at the start of each
        // load. Each later message in the same load skips this block.
        if (lastMessage != null && startMarker == null) {

            LatLng startLatlng = null;
            String address = null;
            if (lastMessage instanceof ReceiverMainFragment.SafeReturnData) {

                // When the start address matches the destination address, the route starts from
                // the current location instead. For example, a trip from "A" to "A" places the
                // start marker at the latest position.
                if (lastMessage.getStartLocation().getAddress() != null && lastMessage.getStartLocation().getAddress().equals(((ReceiverMainFragment.SafeReturnData) lastMessage).getDestLocation().getAddress())) {
                    startLatlng  = new LatLng(lastMessage.getCurrentLocation().getLatitude(), lastMessage.getCurrentLocation().getLongitude());
                    address =  lastMessage.getCurrentLocation().getAddress();
                } else {
                    startLatlng = new LatLng(lastMessage.getStartLocation().getLatitude(), lastMessage.getStartLocation().getLongitude());
                    address =  lastMessage.getStartLocation().getAddress();
                }
            } else {
                startLatlng = new LatLng(lastMessage.getStartLocation().getLatitude(), lastMessage.getStartLocation().getLongitude());
                address = lastMessage.getStartLocation().getAddress();
            }

            String text = getString(StringRes.src_a_rmm_start_point) + "\n" + getString(StringRes.src_a_rmm_start_location_message, address, DateUtils.getDateTime("a HH:mm:ss", new Date(lastMessage.getStartTimestamp())));

            startMarker = new Marker();
            startMarker.setPosition(startLatlng);
            startMarker.setIcon(MarkerIcons.BLACK);
            startMarker.setIconTintColor(Color.BLUE);
            startMarker.setTag(mainActivity.getMarkerColor(data.getDeviceId()));
            startMarker.setMap(naverMap);
            startMarker.setZIndex(1);
            startMarker.setOnClickListener(createInfoListener(text, startMarker));

            if (boundsBuilder != null) {
                boundsBuilder.include(startLatlng);
            }
            logger.debug(">>>>>>>>>>>>> draw lines startPosition ");
        }
        if (lastMessage instanceof ReceiverMainFragment.SafeReturnData) {


            // Shadows the field with a typed copy so the destination getters can be reached.
            ReceiverMainFragment.SafeReturnData lastMessage = (ReceiverMainFragment.SafeReturnData) this.lastMessage;

            //destination
            if (destMarker == null) {

                LatLng destLatLng = new LatLng(lastMessage.getDestLocation().getLatitude(), lastMessage.getDestLocation().getLongitude());

                if (boundsBuilder != null) {
                    boundsBuilder.include(destLatLng);
                }

                // Measured from the latest position to the destination, so the text shows the
                // distance still to go.
                double distance = GeoUtils.distance(lastMessage.getCurrentLocation().getLatitude(), lastMessage.getCurrentLocation().getLongitude(), lastMessage.getDestLocation().getLatitude(), lastMessage.getDestLocation().getLongitude());

                logger.debug(">>>>>>>>>>>>> draw lines distance start: " + lastMessage.getCurrentLocation() + ", dest: " + lastMessage.getDestLocation() + ", distance: " + distance);

                String text = getString(StringRes.src_a_rmm_dest_point) + "\n" + getString(StringRes.src_a_rmm_dest_location_message,
                        lastMessage.getDestLocation().getAddress(), DistanceFormatter.formatDistance(distance));

                destMarker = new Marker();
                destMarker.setPosition(destLatLng);
                destMarker.setIcon(MarkerIcons.BLACK);
                destMarker.setIconTintColor(Color.RED);
                destMarker.setTag(mainActivity.getMarkerColor(data.getDeviceId()));
                destMarker.setMap(naverMap);
                destMarker.setZIndex(1);
                destMarker.setForceShowIcon(true);

                destMarker.setOnClickListener(createInfoListener(text, destMarker));
            }
        }

        // Type 2 only extends the bounds. Types 3 and 4 also redraw the single stop marker with
        // the stop or arrival text.
        switch (data.getType()) {
            case 2:

                LatLng startLatlng = new LatLng(data.getCurrentLocation().getLatitude(), data.getCurrentLocation().getLongitude());

                if (boundsBuilder != null) {
                    boundsBuilder.include(startLatlng);
                }
                break;
            case 3:
            case 4:

                LatLng stopLatlng = new LatLng(data.getCurrentLocation().getLatitude(), data.getCurrentLocation().getLongitude());

                if (boundsBuilder != null) {
                    boundsBuilder.include(stopLatlng);
                }

                double distance = 0;
                if (lastMessage != null) {
                    distance = GeoUtils.distance(lastMessage.getStartLocation().getLatitude(), lastMessage.getStartLocation().getLongitude(),data.getCurrentLocation().getLatitude(), data.getCurrentLocation().getLongitude());
                }

                if (naverMap != null) {

                    // Only one stop marker exists at a time; the one from an earlier message is
                    // detached before it is replaced.
                    if (stopMarker != null) {
                        stopMarker.setMap(null);
                    }

                    int prefix = (data.getType() == 3) ? StringRes.stop : StringRes.arrival;

                    String text = getString(prefix) +
                        getString(StringRes.src_a_rmm_stop_location_message,
                        data.getCurrentLocation().getAddress() == null ? "": data.getCurrentLocation().getAddress(),
                            DateUtils.getDurationFormat(data.getDuration()),
                            DistanceFormatter.formatDistance(distance));

                    stopMarker = new Marker();
                    stopMarker.setPosition(stopLatlng);
                    stopMarker.setIcon(MarkerIcons.BLACK);
                    stopMarker.setIconTintColor(Color.YELLOW);
                    stopMarker.setTag(mainActivity.getMarkerColor(data.getDeviceId()));
                    stopMarker.setOnClickListener(createInfoListener(text, stopMarker));
                    stopMarker.setMap(naverMap);
                }
                break;
        }
    }

    // Rebuilds the whole route from a message list. It clears the old route, picks lastMessage,
    // draws each entry through drawRoute, collects the points into both polylines and fits the
    // camera only when isClose is true. It returns early when the map is not ready yet.
    public void messageFragmentLoadFinish(String key, List<ReceiverMainFragment.ShareLocationData> receiverProtocols, boolean isClose) {

        logger.debug(">>>>>>>> naver messageFragmentLoadFinish name: "+ key +", datas : " + receiverProtocols.size() + ", isClose : " + isClose );

        int count = receiverProtocols.size();
        if (naverMap == null) {
            logger.warn("not initialized kakao map. waiting onMapReady ... ");
            return;
        }
        removeAllPolylines();
        removeAllMarker();

        lastMessage = null;

        gpsPolyline = MapHelper.createNaverGpsPolyline();
        networkPolyline = MapHelper.createNaverNetworkPolyline();

        // Scanning from the end picks the type-1 entry with the highest index. For the types [1,
        // 2, 1, 3], index 2 is chosen.
        for (int i = count - 1; i >= 0; i--) {
            ReceiverMainFragment.ShareLocationData data = receiverProtocols.get(i);

            if (data.getType() == 1) {
                lastMessage = data;
                break;
            }
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        List<LatLng> coords = new ArrayList<>();
        LatLng latLng = null;
        // Entries are drawn and collected from the last index to the first, so the polyline points
        // follow that reverse order.
        for (int i = count - 1; i >= 0; i--) {
            ReceiverMainFragment.ShareLocationData data = receiverProtocols.get(i);

            drawRoute(data, boundsBuilder);
            latLng = new LatLng(data.getCurrentLocation().getLatitude(), data.getCurrentLocation().getLongitude());
            boundsBuilder.include(latLng);

            coords.add(new LatLng(data.getCurrentLocation().getLatitude(), data.getCurrentLocation().getLongitude()));
        }

        // A line needs at least two points. With zero or one point, both polylines stay empty and
        // are not attached below.
        if(coords.size()>=2) {

            networkPolyline.setCoords(coords);
            gpsPolyline.setCoords(coords);
        }

        if (networkPolyline.getCoords().size() >= 2) {
            networkPolyline.setMap(naverMap);
        }
        if (gpsPolyline.getCoords().size() >= 2) {
            gpsPolyline.setMap(naverMap);
        }
        try {

            // Padding 20 fits the route tightly. Any exception from building the bounds or moving
            // the camera is logged and ignored.
            if (isClose && boundsBuilder.build().isValid()) {
                CameraUpdate cameraUpdate = CameraUpdate.fitBounds(boundsBuilder.build(), 20);
                naverMap.moveCamera(cameraUpdate);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    // The framework recreates fragments through the public no-argument constructor. mainActivity
    // is then filled in from the host in onCreateView.
    public NaverMapFragment() {
    }

    // Throws ClassCastException unless the activity is a FriendAlarmMainActivity.
    public NaverMapFragment(Activity activity) {
        logger.debug(">>>>>>>>> naever. MainNaverMapFragment");
        mainActivity = (FriendAlarmMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mainActivity == null && getActivity() instanceof FriendAlarmMainActivity) {
            mainActivity = (FriendAlarmMainActivity) getActivity();
        }
        binding = FragmentBinding.inflate(inflater, container, false);
        rootView = binding.getRoot();

        FragmentManager fm = getChildFragmentManager();
        // Uses the map fragment declared in the layout. When none is found, a new one is added to
        // the same container id.
        MapFragment mapFragment = (MapFragment) fm.findFragmentById(ViewIds.naver_map_fragment);
        if (mapFragment == null) {
            logger.error("네이버 맵 프래그먼트를 찾을 수 없습니다");

            mapFragment = MapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(ViewIds.naver_map_fragment, mapFragment).commit();
        }

        // Creates the polylines before any load, so removeAllPolylines has objects to detach on
        // the first call.
        gpsPolyline = MapHelper.createNaverGpsPolyline();
        networkPolyline = MapHelper.createNaverNetworkPolyline();

        // The map arrives later through onMapReady. Until then naverMap stays null.
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    // Relies on both polylines being non-null, which onCreateView ensures.
    public void removeAllPolylines() {

        networkPolyline.setMap(null);
        gpsPolyline.setMap(null);
    }
    // Nulling each field matters, because drawRoute and changeMap create a new marker only when
    // the field is null.
    public void removeAllMarker() {
        if (startMarker != null) {
            startMarker.setMap(null);
            startMarker = null;
        }
        if (currentMarker != null) {
            currentMarker.setMap(null);
            currentMarker = null;
        }
        if (stopMarker != null) {
            stopMarker.setMap(null);
            stopMarker = null;
        }
        if (destMarker != null) {
            destMarker.setMap(null);
            destMarker = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Turns off location tracking so the map stops following the device once the view is gone.
        if (naverMap != null) {
            naverMap.setLocationTrackingMode(LocationTrackingMode.None);
        }
    }

    @Override
    public void onMapReady(@NonNull NaverMap naverMap) {
        logger.debug(">>>>>>>>>> main onMapReady");

        if (locationSource != null) {
            naverMap.setLocationSource(locationSource);
        }

        naverMap.setIndoorEnabled(true);
        UiSettings uiSettings = naverMap.getUiSettings();
        uiSettings.setLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setScaleBarEnabled(false);
        uiSettings.setZoomControlEnabled(false);

        // Stored only after the UI settings are applied. From this point the drawing methods stop
        // returning early.
        this.naverMap = naverMap;
        this.naverMap.setOnMapClickListener(this);

        this.naverMap.setLocationTrackingMode(LocationTrackingMode.Follow);

        this.naverMap.addOnCameraIdleListener(this);
        this.naverMap.addOnCameraChangeListener(this);

        // Seeds the tracked zoom from the map's initial camera.
        zoomLevel = this.naverMap.getCameraPosition().zoom;

        // Called after naverMap is assigned, so any calls the activity makes back into this
        // fragment find a ready map.
        mainActivity.initMap();

        FriendInfo data = mainActivity.getUSerLocationDetault();
        // Centres on the user's default location when the activity has one, keeping the initial
        // zoom.
        if (data != null && data.getLocation() != null && data.getLocation() != null) {
            moveCamera(data.getLocation().latitude, data.getLocation().longitude, (float) zoomLevel);
        }
    }

    @Override
    public void onCameraChange(int i, boolean fromUser) {
        zoomLevel = this.naverMap.getCameraPosition().zoom;
    }

    @Override
    public void onCameraIdle() {
        zoomLevel = this.naverMap.getCameraPosition().zoom;
    }

    @Override
    public void onMapClick(@NonNull PointF pointF, @NonNull LatLng latLng) {
    }

    // Clears the route and the user marker and creates new empty polylines, then asks the activity
    // to redraw the screen. It relies on myMarker being non-null.
    public void resetSafeReturnPath() {
        removeAllPolylines();
        removeAllMarker();

        lastMessage = null;

        gpsPolyline = MapHelper.createNaverGpsPolyline();
        networkPolyline = MapHelper.createNaverNetworkPolyline();

        if (myMarker.isAdded()) {
            myMarker.setMap(null);
        }
        mainActivity.screenReflashLogic();
    }

    // Logs the tapped overlay's tag and consumes the tap by returning true.
    @Override
    public boolean onClick(@NonNull Overlay overlay) {
        logger.debug(">>>>>>>>>>>>>> overlay " + overlay.getTag());


        return true;
    }

    // Does nothing until createMarkerUser has created myMarker. Otherwise it swaps the icon and
    // reattaches the marker.
    public void setMyMarkerImage(FriendInfo data) {
        if( myMarker != null) {
            myMarker.setIcon(OverlayImage.fromBitmap(mainActivity.createCustomMarker(mainActivity, data)));
            myMarker.setMap(naverMap);
        }
    }

    // Forwards the status to the host activity.
    @Override
    public void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus notificationStatus) {
        mainActivity.updateEmergencyCallStatus(notificationStatus);
    }

    // Only logs the new location.
    @Override
    public void onLocationChange(Location location) {
        logger.debug(">>>>>>>>>> onLocationChange " + location);
    }
}
