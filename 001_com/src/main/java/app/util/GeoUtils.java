package app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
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

    public static boolean containsLocation(LatLng point, List<LatLng> path, boolean geodesic) {
        return containsLocation(point.latitude, point.longitude, path, geodesic);
    }

    // Ray-casting test: counts how many polygon edges a ray from the point crosses
    public static boolean containsLocation(double latitude, double longitude, List<LatLng> path, boolean geodesic) {
        final int size = path.size();
        if (size == 0) return false;
        final double latRad = Math.toRadians(latitude);
        final double lngRad = Math.toRadians(longitude);
        final LatLng last = path.get(size - 1);
        double previousLat = Math.toRadians(last.latitude);
        double previousLng = Math.toRadians(last.longitude);
        int intersections = 0;
        for (final LatLng point : path) {
            final double dLng = normalizeAngle(lngRad - previousLng, -Math.PI, Math.PI);
            if (latRad == previousLat && dLng == 0) {
                // We've been given a polygon that includes one of the points exactly.
                return true;
            }

            final double lat = Math.toRadians(point.latitude);
            final double lng = Math.toRadians(point.longitude);
            final double dTmp = normalizeAngle(lng - previousLng, -Math.PI, Math.PI);
            final boolean inBetween = intersectsRay(previousLat, lat, dTmp, latRad, dLng, geodesic);
            if (inBetween) {
                ++intersections;
            }
            previousLat = lat;
            previousLng = lng;
        }
        return (intersections & 1) != 0;
    }
    private static boolean intersectsRay(double lat1, double lat2, double lng12, double lat3, double lng3, boolean geodesic) {
        if ( !(lng3 >= 0 && lng3 >= lng12) && !(lng3 < 0 && lng3 < lng12)) {
            if (lat3 <= -Math.PI / 2) return false;
            if (lat1 <= -Math.PI / 2 || lat2 <= -Math.PI / 2 || lat1 >= Math.PI / 2 || lat2 >= Math.PI / 2) return false;
            if (lng12 <= -Math.PI) return false;
            final double linearLat = (lat1 * (lng12 - lng3) + lat2 * lng3) / lng12;
            if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) return false;
            if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) return true;
            if (lat3 >= Math.PI / 2) return true;
            if (geodesic) {
                return Math.tan(lat3) >= (Math.tan(lat1) * Math.sin(lng12 - lng3)
                        + Math.tan(lat2) * Math.sin(lng3)) / Math.sin(lng12);
            } else {
                final double tanLat3 = mercatorLatitude(lat3);
                return tanLat3 >= interpolatedMercatorLatitude(lat1, lat2, lng12, lng3);
            }
        } else {
            return false;
        }
    }
    static double mercatorLatitude(double latitude) {
        return Math.log(Math.tan(latitude * 0.5 + (Math.PI / 4.0)));
    }
    // Mercator latitude at longitude lng3 on the segment from (lat1, 0) to (lat2, lng2)
    private static double interpolatedMercatorLatitude(double lat1, double lat2, double lng2, double lng3) {
        return (mercatorLatitude(lat1) * (lng2 - lng3) + mercatorLatitude(lat2) * lng3) / lng2;
    }
    static double wrapModulo(double value, double modulus) {
        return (value % modulus + modulus) % modulus;
    }
    static double normalizeAngle(double value, double startValue, double endValue) {
        return (value >= startValue && value < endValue) ? value :
                wrapModulo(value - startValue, endValue - startValue) + startValue;
    }


    public static ArrayList<LatLng> makeCircleOutside(LatLng position, double radius) {
        ArrayList<LatLng> points = new ArrayList<>();
        double pi = Math.PI;

        double lat1  = position.latitude * pi / 180;
        double long1 = position.longitude * pi / 180;

        double earthRadius = 6378100;
        double dist = radius / earthRadius;

        for (double angle=0; angle<=2*pi; angle+=0.3) {
            double latitude = Math.sin(angle) * dist + lat1;
            double longitude = Math.cos(angle) * dist / Math.cos(lat1) + long1;
            latitude = latitude * 180/pi;
            longitude = longitude * 180/pi;
            points.add(new LatLng(latitude, longitude));
        }
        return points;
    }
}
