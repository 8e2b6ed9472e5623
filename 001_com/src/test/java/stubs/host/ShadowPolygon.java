// Stand-in for Google Maps' Polygon on the host: keeps its points, fill colour, clickability and tag; a tap inside
// a clickable one (ShadowGoogleMap.tap) goes to the map's polygon listener.
package stubs.host;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Polygon.class)
public class ShadowPolygon extends MapOverlay {
    private List<LatLng> points;
    private int fillColor;
    private boolean clickable;

    void put(ShadowGoogleMap map, Polygon polygon, PolygonOptions options) {
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        clickable = options.isClickable();
        put(map, polygon);
    }

    @Implementation
    protected List<LatLng> getPoints() {
        return points;
    }

    @Implementation
    protected int getFillColor() {
        return fillColor;
    }

    @Implementation
    protected void setFillColor(int color) {
        fillColor = color;
    }

    @Implementation
    protected void setClickable(boolean clickable) {
        this.clickable = clickable;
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
    protected void remove() {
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

    /** a clickable polygon holding the point (even-odd rule on the flat map) */
    boolean contains(LatLng at) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(j);
            if ((a.latitude > at.latitude) != (b.latitude > at.latitude)
                    && at.longitude < (b.longitude - a.longitude) * (at.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return clickable && inside;
    }
}
