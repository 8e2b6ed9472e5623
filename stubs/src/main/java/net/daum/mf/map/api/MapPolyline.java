// Stand-in for the Kakao (Daum) Map SDK v1's MapPolyline: a coloured path through its points.
package net.daum.mf.map.api;

import java.util.ArrayList;
import java.util.List;

public class MapPolyline {
    private final List<MapPoint> points = new ArrayList<>();
    private int lineColor;

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void addPoint(MapPoint point) {
        points.add(point);
    }
}
