// Stand-in for the Naver Map SDK's CameraUpdate: a new target and/or zoom that NaverMap.moveCamera applies.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;

public class CameraUpdate {
    static final double MAX_ZOOM = 21;

    private final LatLng target; // null: the target stays
    private final double zoom; // NaN: the zoom stays
    boolean animated;

    private CameraUpdate(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraUpdate scrollTo(LatLng target) {
        return new CameraUpdate(target, Double.NaN);
    }

    public static CameraUpdate scrollAndZoomTo(LatLng target, double zoom) {
        return new CameraUpdate(target, zoom);
    }

    public static CameraUpdate zoomTo(double zoom) {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate toCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoom);
    }

    /** the bounds' centre, at the largest zoom at which their wider side fits one 256-pixel tile (padding aside) */
    public static CameraUpdate fitBounds(LatLngBounds bounds, int padding) {
        if (!bounds.isValid()) {
            throw new IllegalArgumentException("invalid bounds");
        }
        LatLng sw = bounds.getSouthWest();
        LatLng ne = bounds.getNorthEast();
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        double zoom = span > 0 ? Math.min(MAX_ZOOM, Math.log(360 / span) / Math.log(2)) : MAX_ZOOM;
        return new CameraUpdate(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom);
    }

    public CameraUpdate animate(CameraAnimation animation) {
        animated = true;
        return this;
    }

    public CameraUpdate animate(CameraAnimation animation, long durationMs) {
        return animate(animation);
    }

    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition(target != null ? target : position.target, Double.isNaN(zoom) ? position.zoom : zoom);
    }
}
