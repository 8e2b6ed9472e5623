// Stand-in for the Kakao (Daum) Map SDK v1's CalloutBalloonAdapter: gives the balloon view of a selected marker.
package net.daum.mf.map.api;

import android.view.View;

public interface CalloutBalloonAdapter {
    View getCalloutBalloon(MapPOIItem item);

    View getPressedCalloutBalloon(MapPOIItem item);
}
