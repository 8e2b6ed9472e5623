// Stand-in for the Naver Map SDK's UiSettings: which map controls are on (kept, nothing drawn).
package com.naver.maps.map;

public class UiSettings {
    private boolean compassEnabled = true;
    private boolean locationButtonEnabled;
    private boolean scaleBarEnabled = true;
    private boolean zoomControlEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setLocationButtonEnabled(boolean enabled) {
        locationButtonEnabled = enabled;
    }

    public boolean isLocationButtonEnabled() {
        return locationButtonEnabled;
    }

    public void setScaleBarEnabled(boolean enabled) {
        scaleBarEnabled = enabled;
    }

    public void setZoomControlEnabled(boolean enabled) {
        zoomControlEnabled = enabled;
    }
}
