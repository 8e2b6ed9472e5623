// Stand-in for the Naver Map SDK's PolylineOverlay: a path through its points.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int color;
    private int width;

    public List<LatLng> getCoords() {
        return coords;
    }

    public void setCoords(List<LatLng> coords) {
        this.coords = new ArrayList<>(coords);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
