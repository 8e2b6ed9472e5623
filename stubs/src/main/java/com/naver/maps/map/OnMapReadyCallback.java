// Stand-in for the Naver Map SDK's OnMapReadyCallback: MapFragment hands its NaverMap to it.
package com.naver.maps.map;

public interface OnMapReadyCallback {
    void onMapReady(NaverMap naverMap);
}
