// Stand-in for the Kakao (Daum) Map SDK v1's CameraUpdate: the camera that MapView.moveCamera takes.
package net.daum.mf.map.api;

public class CameraUpdate {
    final MapPoint target;
    final Float zoomLevel; // null: the zoom level stays

    CameraUpdate(MapPoint target, Float zoomLevel) {
        this.target = target;
        this.zoomLevel = zoomLevel;
    }
}
