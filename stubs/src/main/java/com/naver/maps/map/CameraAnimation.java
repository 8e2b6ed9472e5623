// Stand-in for the Naver Map SDK's CameraAnimation: how a camera move is animated (the stand-in moves at once).
package com.naver.maps.map;

public enum CameraAnimation {
    Easing, Fly
}
