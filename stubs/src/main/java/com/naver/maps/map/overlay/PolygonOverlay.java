// Stand-in for the Naver Map SDK's PolygonOverlay: an area given by its corners, with fill and outline.
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolygonOverlay extends Overlay {
    private List<LatLng> coords = new ArrayList<>();
    private int color;
    private int outlineColor;
    private int outlineWidth;

    public void setCoords(List<LatLng> coords) {
        this.coords = new ArrayList<>(coords);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
    }

    public void setOutlineWidth(int width) {
        outlineWidth = width;
    }
}
