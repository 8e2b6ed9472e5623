// Stand-in for the Naver Map SDK's Marker: a position with an icon, and the info window open on it.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

public class Marker extends Overlay {
    private LatLng position = new LatLng(Double.NaN, Double.NaN);
    private OverlayImage icon;
    private int iconTintColor;
    private int width;
    private int height;
    private boolean forceShowIcon;
    InfoWindow infoWindow;

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(OverlayImage icon) {
        this.icon = icon;
    }

    public void setIconTintColor(int color) {
        iconTintColor = color;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }

    /** the info window open on this marker, or null */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }
}
