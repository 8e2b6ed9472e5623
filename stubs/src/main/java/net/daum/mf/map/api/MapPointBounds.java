// Stand-in for the Kakao (Daum) Map SDK v1's MapPointBounds: the box around the points added.
package net.daum.mf.map.api;

public class MapPointBounds {
    double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
    double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

    public void add(MapPoint point) {
        MapPoint.GeoCoordinate coord = point.getMapPointGeoCoord();
        south = Math.min(south, coord.latitude);
        north = Math.max(north, coord.latitude);
        west = Math.min(west, coord.longitude);
        east = Math.max(east, coord.longitude);
    }
}
