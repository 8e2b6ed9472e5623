// Stand-in for Google Maps' Circle on the host: keeps its centre, radius and tag.
package stubs.host;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Circle.class)
public class ShadowCircle extends MapOverlay {
    private LatLng center;
    private double radius;

    void put(ShadowGoogleMap map, Circle circle, CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
        put(map, circle);
    }

    @Implementation
    protected LatLng getCenter() {
        return center;
    }

    @Implementation
    protected double getRadius() {
        return radius;
    }

    @Implementation
    protected void setRadius(double radius) {
        this.radius = radius;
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
}
