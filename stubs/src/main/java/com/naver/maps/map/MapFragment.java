// Stand-in for the Naver Map SDK's MapFragment: a plain view that keeps one NaverMap, hands it to each
// getMapAsync callback once the view exists, and passes taps on the view to the map.
package com.naver.maps.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final NaverMap map = new NaverMap();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (getView() != null) {
            getView().post(this::ready);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                map.tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
            }
            return true;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.post(this::ready);
    }

    private void ready() {
        while (!callbacks.isEmpty()) {
            callbacks.remove(0).onMapReady(map);
        }
    }
}
