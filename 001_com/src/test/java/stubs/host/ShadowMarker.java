// Stand-in for Google Maps' Marker on the host: keeps what the code sets (position, title, snippet, icon, tag) and
// whether its info window shows (the map's InfoWindowAdapter is asked for its view, as the real map does).
package stubs.host;

import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Marker.class)
public class ShadowMarker extends MapOverlay {
    private Marker marker;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private View infoWindow;

    void put(ShadowGoogleMap map, Marker marker, MarkerOptions options) {
        this.marker = marker;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        put(map, marker);
    }

    @Implementation
    protected LatLng getPosition() {
        return position;
    }

    @Implementation
    protected void setPosition(LatLng position) {
        this.position = position;
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    @Implementation
    protected void setTitle(String title) {
        this.title = title;
    }

    @Implementation
    protected String getSnippet() {
        return snippet;
    }

    @Implementation
    protected void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Implementation
    protected void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** the icon the code gave (BitmapDescriptor) */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Implementation
    protected Object getTag() {
        return tag();
    }

    @Implementation
    protected void setTag(Object tag) {
        tag(tag);
    }

    @Implementation
    protected void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map().getInfoWindowAdapter();
        infoWindow = adapter == null ? null : adapter.getInfoWindow(marker);
        if (adapter != null && infoWindow == null) {
            infoWindow = adapter.getInfoContents(marker);
        }
        map().shownInfoWindow = marker;
    }

    @Implementation
    protected void hideInfoWindow() {
        if (map().shownInfoWindow == marker) {
            map().shownInfoWindow = null;
        }
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return map().shownInfoWindow == marker && isOnMap();
    }

    /** the view the map's InfoWindowAdapter gave for the info window last shown (null: the default one) */
    public View getInfoWindow() {
        return infoWindow;
    }

    @Implementation
    protected void remove() {
        hideInfoWindow();
        removeFromMap();
    }

    @Implementation
    public boolean equals(Object other) {
        return same(other);
    }

    @Implementation
    public int hashCode() {
        return identity();
    }
}
