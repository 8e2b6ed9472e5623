// Stand-in for the Naver Map SDK's MarkerIcons: the stock marker pictures (a black pixel here, to be tinted).
package com.naver.maps.map.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.naver.maps.map.overlay.OverlayImage;

public final class MarkerIcons {
    public static final OverlayImage BLACK = OverlayImage.fromBitmap(Bitmap.createBitmap(new int[] {Color.BLACK}, 1, 1, Bitmap.Config.ARGB_8888));

    private MarkerIcons() {
    }
}
