// Stand-in for the Naver Map SDK's LocationButtonView: a plain view; a click makes its map follow the location.
package com.naver.maps.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.naver.maps.map.LocationTrackingMode;
import com.naver.maps.map.NaverMap;

public class LocationButtonView extends View {
    public LocationButtonView(Context context) {
        super(context);
    }

    public LocationButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(NaverMap map) {
        setOnClickListener(map == null ? null : v -> map.setLocationTrackingMode(LocationTrackingMode.Follow));
    }
}
