// Stand-in for the Kakao (Daum) Map SDK v1's CameraPosition: a centre and a zoom level (1 is the closest).
package net.daum.mf.map.api;

public class CameraPosition {
    final MapPoint target;
    final float zoomLevel;

    public CameraPosition(MapPoint target, float zoomLevel) {
        this.target = target;
        this.zoomLevel = zoomLevel;
    }
}
