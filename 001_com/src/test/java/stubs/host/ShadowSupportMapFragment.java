// Stand-in for Google Maps' SupportMapFragment on the host (no Google Play services under Robolectric): a plain view
// that keeps one GoogleMap (ShadowGoogleMap), hands it to each getMapAsync callback once the view exists (next on the
// main thread, as Play services does), and passes taps on the view to the map, as the Naver stand-in's MapFragment does. Registered in robolectric.properties.
package stubs.host;

import static org.robolectric.shadow.api.Shadow.extract;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    @RealObject
    private SupportMapFragment fragment;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ((ShadowGoogleMap) extract(getMap())).tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
            }
            return true;
        });
        handler.post(this::ready);
        return view;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (fragment.getView() != null) {
            handler.post(this::ready);
        }
    }

    /** the fragment's map (what the code drew on it: ShadowGoogleMap) */
    public GoogleMap getMap() {
        if (map == null) {
            map = ShadowGoogleMap.create(GoogleMap.class);
        }
        return map;
    }

    private void ready() {
        while (!callbacks.isEmpty()) {
            callbacks.remove(0).onMapReady(getMap());
        }
    }
}
