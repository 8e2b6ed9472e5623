// Stand-in for the Kakao (Daum) Map SDK v1's MapView: a plain view that draws no map. It keeps the camera,
// polylines and markers, tells its listener once it is on screen (onMapViewInitialized) and after each camera
// move, and shows the adapter's balloon of the selected marker.
package net.daum.mf.map.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<MapPolyline> polylines = new ArrayList<>();
    private final List<MapPOIItem> poiItems = new ArrayList<>();
    private String daumMapApiKey;
    private MapType mapType = MapType.Standard;
    private MapViewEventListener mapViewEventListener;
    private CalloutBalloonAdapter calloutBalloonAdapter;
    // 서울시청
    private MapPoint mapCenterPoint = MapPoint.mapPointWithGeoCoord(37.5666102, 126.9783881);
    private float zoomLevel = 4;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDaumMapApiKey(String apiKey) {
        daumMapApiKey = apiKey;
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mapViewEventListener = listener;
        if (listener != null) {
            post(() -> listener.onMapViewInitialized(this));
        }
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public void setCalloutBalloonAdapter(CalloutBalloonAdapter adapter) {
        calloutBalloonAdapter = adapter;
    }

    public void addPolyline(MapPolyline polyline) {
        polylines.add(polyline);
    }

    public void addPOIItem(MapPOIItem item) {
        poiItems.add(item);
    }

    public void selectPOIItem(MapPOIItem item, boolean animated) {
        removeAllViews();
        View balloon = calloutBalloonAdapter == null ? null : calloutBalloonAdapter.getCalloutBalloon(item);
        if (balloon != null) {
            addView(balloon);
        }
    }

    public void moveCamera(CameraUpdate update) {
        mapCenterPoint = update.target;
        if (update.zoomLevel != null) {
            zoomLevel = update.zoomLevel;
        }
        if (mapViewEventListener != null) {
            mapViewEventListener.onMapViewMoveFinished(this, mapCenterPoint);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public enum MapType {
        Standard
    }

    public interface MapViewEventListener {
        void onMapViewInitialized(MapView mapView);

        void onMapViewCenterPointMoved(MapView mapView, MapPoint mapCenterPoint);

        void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel);

        void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint);

        void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint);

        void onMapViewLongPressed(MapView mapView, MapPoint mapPoint);

        void onMapViewDragStarted(MapView mapView, MapPoint mapPoint);

        void onMapViewDragEnded(MapView mapView, MapPoint mapPoint);

        void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint);
    }
}
