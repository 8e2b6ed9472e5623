// Stand-in for the Naver Map SDK's CameraPosition: where the camera looks and how close.
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;

public class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
