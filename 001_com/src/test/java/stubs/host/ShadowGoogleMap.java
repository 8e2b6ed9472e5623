// Stand-in for Google Maps' GoogleMap on the host: nothing is drawn; it keeps the camera, the markers, circles,
// polygons and polylines put on it and the listeners, calls the camera-idle listener on each move, and turns a tap
// on the map's view into a marker click or a map click (a flat 256-pixel world at zoom 0, camera target in the middle).
package stubs.host;

import static org.robolectric.shadow.api.Shadow.extract;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private static final float TAP_SLOP_PX = 30;

    final List<Object> overlays = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    Marker shownInfoWindow;
    // 서울시청
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(37.5666102, 126.9783881), 14);
    private UiSettings uiSettings;
    private boolean myLocationEnabled;
    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private GoogleMap.OnMapClickListener onMapClickListener;
    private GoogleMap.OnMarkerClickListener onMarkerClickListener;
    private GoogleMap.OnPolygonClickListener onPolygonClickListener;
    private GoogleMap.OnCameraIdleListener onCameraIdleListener;

    /** a map object (GoogleMap, Marker, Circle...) whose Play-services delegate answers nothing: its shadow does the work */
    static <T> T create(Class<T> type) {
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] delegate = constructor.getParameterTypes();
                if (delegate.length == 1 && delegate[0].isInterface()) {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(Proxy.newProxyInstance(delegate[0].getClassLoader(), delegate, (proxy, method, args) -> null)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no delegate constructor: " + type);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = create(Marker.class);
        ((ShadowMarker) extract(marker)).put(this, marker, options);
        return marker;
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        Circle circle = create(Circle.class);
        ((ShadowCircle) extract(circle)).put(this, circle, options);
        return circle;
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = create(Polygon.class);
        ((ShadowPolygon) extract(polygon)).put(this, polygon, options);
        return polygon;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return create(Polyline.class);
    }

    @Implementation
    protected void clear() {
        overlays.clear();
        polylines.clear();
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        camera = ShadowCameraUpdateFactory.applyTo(update, camera);
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) {
            uiSettings = create(UiSettings.class);
        }
        return uiSettings;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    @Implementation
    protected void setOnPolygonClickListener(GoogleMap.OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** nothing to load: the map is loaded once the code asks */
    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    /** the markers on the map, in the order they were put on it */
    public List<Marker> getMarkers() {
        return ofType(Marker.class);
    }

    public List<Circle> getCircles() {
        return ofType(Circle.class);
    }

    public List<Polygon> getPolygons() {
        return ofType(Polygon.class);
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    private <T> List<T> ofType(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object overlay : overlays) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }

    /** a tap on the map's view: the marker under it (the listener, else its info window), else a polygon's or the map's click */
    void tap(float x, float y, int width, int height) {
        double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
        LatLng at = new LatLng(camera.target.latitude - (y - height / 2.0) / pixelsPerDegree, camera.target.longitude + (x - width / 2.0) / pixelsPerDegree);
        List<Marker> markers = getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            LatLng position = markers.get(i).getPosition();
            if (Math.abs(position.longitude - at.longitude) * pixelsPerDegree < TAP_SLOP_PX && Math.abs(position.latitude - at.latitude) * pixelsPerDegree < TAP_SLOP_PX) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(markers.get(i))) {
                    markers.get(i).showInfoWindow();
                }
                return;
            }
        }
        for (Polygon polygon : getPolygons()) {
            if (onPolygonClickListener != null && ((ShadowPolygon) extract(polygon)).contains(at)) {
                onPolygonClickListener.onPolygonClick(polygon);
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(at);
        }
    }
}
