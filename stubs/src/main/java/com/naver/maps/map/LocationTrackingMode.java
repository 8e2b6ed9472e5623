// Stand-in for the Naver Map SDK's LocationTrackingMode: None stops the location source, Follow moves the camera along.
package com.naver.maps.map;

public enum LocationTrackingMode {
    None, Follow
}
