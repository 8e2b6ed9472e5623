// Stand-in for Android's Geocoder on the host (Robolectric's answers nothing unless a test sets the answer): a small
// gazetteer of named places; a name finds the places whose name it holds (or that hold it), a coordinate finds the
// nearest places' addresses. Takes the place of Robolectric's ShadowGeocoder where registered (robolectric.properties).
package stubs.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    /** name, latitude, longitude, province, district, road address */
    private static final Object[][] PLACES = {
            {"서울시청", 37.5666102, 126.9783881, "서울특별시", "중구", "세종대로 110"},
            {"서울역", 37.5546788, 126.9706069, "서울특별시", "용산구", "한강대로 405"},
            {"광화문광장", 37.5725067, 126.9769011, "서울특별시", "종로구", "세종대로 172"},
            {"강남역", 37.4979502, 127.0276368, "서울특별시", "강남구", "강남대로 396"},
            {"잠실역", 37.5132612, 127.1001336, "서울특별시", "송파구", "올림픽로 265"},
            {"여의도공원", 37.5255950, 126.9225310, "서울특별시", "영등포구", "여의공원로 68"},
            {"부산역", 35.1152250, 129.0412280, "부산광역시", "동구", "중앙대로 206"},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Object[]> nearest = new ArrayList<>(List.of(PLACES));
        nearest.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return addresses(nearest, maxResults);
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        String name = locationName.replace(" ", "");
        List<Object[]> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            if (!name.isEmpty() && (name.contains((String) place[0]) || ((String) place[0]).contains(name))) {
                found.add(place);
            }
        }
        return addresses(found, maxResults);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(locationName, maxResults));
    }

    private static double distance(Object[] place, double latitude, double longitude) {
        float[] meters = new float[1];
        Location.distanceBetween(latitude, longitude, (double) place[1], (double) place[2], meters);
        return meters[0];
    }

    private static List<Address> addresses(List<Object[]> places, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (Object[] place : places.subList(0, Math.min(maxResults, places.size()))) {
            Address address = new Address(Locale.KOREA);
            address.setFeatureName((String) place[0]);
            address.setLatitude((double) place[1]);
            address.setLongitude((double) place[2]);
            address.setAdminArea((String) place[3]);
            address.setLocality((String) place[4]);
            address.setCountryName("대한민국");
            address.setCountryCode("KR");
            address.setAddressLine(0, "대한민국 " + place[3] + " " + place[4] + " " + place[5]);
            addresses.add(address);
        }
        return addresses;
    }
}
