// Stand-in for the Kakao (Daum) Map SDK v1's CameraUpdateFactory.
package net.daum.mf.map.api;

public class CameraUpdateFactory {
    /** the bounds' centre; the zoom level stays (nothing is drawn to fit) */
    public static CameraUpdate newMapPointBounds(MapPointBounds bounds, int padding) {
        return new CameraUpdate(MapPoint.mapPointWithGeoCoord((bounds.south + bounds.north) / 2, (bounds.west + bounds.east) / 2), null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoomLevel);
    }
}
