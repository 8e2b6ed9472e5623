package ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.util.ConversionUtils;

import net.daum.mf.map.api.CalloutBalloonAdapter;
import net.daum.mf.map.api.MapPOIItem;

/**
 * 카카오 지도 마커의 말풍선: 마커 이름(주소)을 보여준다.
 */
public class KakaoBalloonAdapter implements CalloutBalloonAdapter {

    private final Activity activity;

    public KakaoBalloonAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getCalloutBalloon(MapPOIItem item) {
        TextView balloon = new TextView(activity);
        int padding = ConversionUtils.dpToPx(activity, 8f);
        balloon.setPadding(padding, padding, padding, padding);
        balloon.setText(item.getItemName());
        return balloon;
    }

    @Override
    public View getPressedCalloutBalloon(MapPOIItem item) {
        return getCalloutBalloon(item);
    }
}
