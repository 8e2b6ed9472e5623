// Stand-in for the Naver Map SDK's OverlayImage: the picture of a marker (a resource id or a bitmap, kept).
package com.naver.maps.map.overlay;

import android.graphics.Bitmap;

public class OverlayImage {
    private final Object source;

    private OverlayImage(Object source) {
        this.source = source;
    }

    public static OverlayImage fromResource(int resourceId) {
        return new OverlayImage(resourceId);
    }

    public static OverlayImage fromBitmap(Bitmap bitmap) {
        return new OverlayImage(bitmap);
    }
}
