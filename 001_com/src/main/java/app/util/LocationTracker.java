package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.apache.log4j.Logger;

/**
 * GPS + 통합(fused) 위치 추적. GPS 수신이 일정 시간 끊기면 Disconnected 를 알림.
 */
public class LocationTracker {

    private static final Logger logger = Logger.getLogger(LocationTracker.class);

    public static final int PROVIDER_FUSED = 1;
    public static final int PROVIDER_GPS = 2;

    private static final long INTERVAL_MILLIS = 1000L;
    private static final long GPS_TIMEOUT_MILLIS = 10 * 1000L;

    public enum GpsStatus {
        Connected, Disconnected
    }

    public interface Listener {
        void OnLocationTrackerChanged(Location location, int provider);
        void OnLocationNotPermission(String permission);
        void OnLocationTrackerGpsStatus(GpsStatus status);
        void onLocationTrackerProviderDisabled(int provider);
    }

    public interface TrackerListener extends Listener {}
    public interface LocationListener extends Listener {}
    public interface LocationTrackerListener extends Listener {}
    public interface OnLocationTrackerListener extends Listener {}

    private final Context context;
    private final Listener listener;
    private final LocationManager locationManager;
    private final FusedLocationProviderClient fusedClient;

    private Location lastFusedLocation;
    private Location lastGpsLocation;
    private long lastGpsElapsed;
    private GpsStatus gpsStatus;
    private int fusedCount;
    private int gpsCount;
    private boolean started;

    private final LocationCallback fusedCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location = result.getLastLocation();
            if (location == null) return;
            lastFusedLocation = location;
            fusedCount++;
            checkGpsTimeout();
            if (gpsStatus != GpsStatus.Connected) {
                listener.OnLocationTrackerChanged(location, PROVIDER_FUSED);
            }
        }
    };

    private final android.location.LocationListener gpsListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastGpsLocation = location;
            lastGpsElapsed = SystemClock.elapsedRealtime();
            gpsCount++;
            setGpsStatus(GpsStatus.Connected);
            listener.OnLocationTrackerChanged(location, PROVIDER_GPS);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            setGpsStatus(GpsStatus.Disconnected);
            listener.onLocationTrackerProviderDisabled(PROVIDER_GPS);
        }
    };

    public LocationTracker(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.OnLocationNotPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listener.OnLocationNotPermission(LocationManager.GPS_PROVIDER);
        }

        started = true;
        setGpsStatus(GpsStatus.Disconnected);

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MILLIS, 0, gpsListener, Looper.getMainLooper());
        }

        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MILLIS).build();
        fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
        fusedClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null && lastFusedLocation == null) lastFusedLocation = location;
        });
    }

    public void destory() {
        if (!started) return;
        started = false;
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
        }
        fusedClient.removeLocationUpdates(fusedCallback);
    }

    public Location getLastFusedLocation() {
        return lastFusedLocation;
    }

    public String getDebugText() {
        return "gps:" + gpsStatus + " (" + gpsCount + ") " + format(lastGpsLocation)
                + "\nfused:" + fusedCount + " " + format(lastFusedLocation);
    }

    private static String format(Location l) {
        return l == null ? "-" : l.getLatitude() + "," + l.getLongitude() + " ±" + l.getAccuracy() + "m";
    }

    private void checkGpsTimeout() {
        if (gpsStatus == GpsStatus.Connected && SystemClock.elapsedRealtime() - lastGpsElapsed > GPS_TIMEOUT_MILLIS) {
            setGpsStatus(GpsStatus.Disconnected);
        }
    }

    private void setGpsStatus(GpsStatus status) {
        if (gpsStatus != status) {
            gpsStatus = status;
            listener.OnLocationTrackerGpsStatus(status);
        }
    }
}
