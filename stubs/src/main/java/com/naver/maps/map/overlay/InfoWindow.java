// Stand-in for the Naver Map SDK's InfoWindow: a balloon opened on a marker (one per marker), with the adapter
// that gives its text.
package com.naver.maps.map.overlay;

import android.content.Context;

public class InfoWindow extends Overlay {
    private Adapter adapter;
    private Marker marker;

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void open(Marker marker) {
        close();
        if (marker.infoWindow != null) {
            marker.infoWindow.close();
        }
        this.marker = marker;
        marker.infoWindow = this;
        setMap(marker.getMap());
    }

    public void close() {
        if (marker != null && marker.infoWindow == this) {
            marker.infoWindow = null;
        }
        marker = null;
        setMap(null);
    }

    public abstract static class Adapter {
    }

    public abstract static class DefaultTextAdapter extends Adapter {
        protected final Context context;

        protected DefaultTextAdapter(Context context) {
            this.context = context;
        }

        public abstract CharSequence getText(InfoWindow infoWindow);
    }
}
