package app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class GeoUtils {

    private static final Logger logger = Logger.getLogger(GeoUtils.class);

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public static class GeoAddress {
        public String address;
        public String locality;
    }

    public interface GeoAddressCallback {
        void onAddress(double latitude, double longitude, GeoAddress address);
    }

    /** 두 지점 사이 거리 (미터) */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /** Geocoder 로 주소 조회 (동기, 실패 시 address 는 null) */
    public static GeoAddress getGeoLocationAddress(Context context, double latitude, double longitude) {
        GeoAddress geoAddress = new GeoAddress();
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                geoAddress.address = a.getAddressLine(0);
                geoAddress.locality = a.getLocality();
            }
        } catch (Exception e) {
            logger.error("geocoder failed. [" + latitude + "," + longitude + "]", e);
        }
        return geoAddress;
    }

    /** 백그라운드에서 주소를 조회하고 메인 스레드로 결과 전달 */
    public static void getGeoLocationAddressAsync(final Context context, final double latitude, final double longitude, final GeoAddressCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GeoAddress geoAddress = getGeoLocationAddress(context, latitude, longitude);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAddress(latitude, longitude, geoAddress);
                    }
                });
            }
        }, "geo-address").start();
    }

    /** 새 위치가 현재 위치보다 나은지 판단 */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
