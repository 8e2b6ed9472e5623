// Stand-in for the Naver Map SDK's CircleOverlay: a circle (centre, radius in metres, fill colour).
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

public class CircleOverlay extends Overlay {
    private LatLng center;
    private double radius;
    private int color;

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
