// Stand-in for the Naver Map SDK's NaverMap: nothing is drawn; it keeps the camera, the overlays put on it
// (Overlay.setMap) and the listeners, calls the camera listeners on each move, follows its location source
// while tracking, and turns a tap on the map's view into a marker click or a map click.
package com.naver.maps.map;

import android.graphics.PointF;
import android.location.Location;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class NaverMap {
    private static final int REASON_DEVELOPER = 0;
    private static final float TAP_SLOP_PX = 30;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<OnCameraChangeListener> cameraChangeListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    // 서울시청
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(37.5666102, 126.9783881), 14);
    private boolean indoorEnabled;
    private LocationSource locationSource;
    private LocationTrackingMode locationTrackingMode = LocationTrackingMode.None;
    private OnMapClickListener onMapClickListener;

    NaverMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        for (OnCameraChangeListener listener : new ArrayList<>(cameraChangeListeners)) {
            listener.onCameraChange(REASON_DEVELOPER, update.animated);
        }
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        setLocationTrackingMode(locationTrackingMode);
    }

    public void setLocationTrackingMode(LocationTrackingMode mode) {
        locationTrackingMode = mode;
        if (locationSource == null) {
            return;
        }
        if (mode == LocationTrackingMode.None) {
            locationSource.deactivate();
        } else {
            locationSource.activate(this::onLocation);
        }
    }

    private void onLocation(Location location) {
        if (locationTrackingMode == LocationTrackingMode.Follow) {
            moveCamera(CameraUpdate.scrollTo(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    /** the overlays on this map, in the order they were put on it (Overlay.setMap keeps it) */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** a tap on the map's view (width x height, camera target in its middle, a flat 256-pixel world at zoom 0) */
    void tap(float x, float y, int width, int height) {
        double pixelsPerDegree = 256 * Math.pow(2, cameraPosition.zoom) / 360;
        LatLng target = cameraPosition.target;
        List<Overlay> onTop = new ArrayList<>(overlays);
        for (int i = onTop.size() - 1; i >= 0; i--) {
            if (onTop.get(i) instanceof Marker) {
                LatLng position = ((Marker) onTop.get(i)).getPosition();
                double dx = width / 2.0 + (position.longitude - target.longitude) * pixelsPerDegree - x;
                double dy = height / 2.0 - (position.latitude - target.latitude) * pixelsPerDegree - y;
                if (Math.abs(dx) < TAP_SLOP_PX && Math.abs(dy) < TAP_SLOP_PX && onTop.get(i).performClick()) {
                    return;
                }
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(new PointF(x, y), new LatLng(target.latitude - (y - height / 2.0) / pixelsPerDegree,
                    target.longitude + (x - width / 2.0) / pixelsPerDegree));
        }
    }

    public interface OnMapClickListener {
        void onMapClick(PointF point, LatLng coord);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(int reason, boolean animated);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnLocationChangeListener {
        void onLocationChange(Location location);
    }
}
