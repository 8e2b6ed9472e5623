// Stand-in for the Naver Map SDK's LocationSource: what gives NaverMap the device's location while it tracks.
package com.naver.maps.map;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
