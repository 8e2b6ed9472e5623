/*
 * Static helpers that bridge the Google Maps, Naver map and Daum map SDKs used side by side. They
 * convert coordinates between the Google and Naver LatLng types, move a Google map camera, and
 * build red GPS and green network polyline styles for each SDK. They also build marker info
 * windows for Google and Naver maps, match Korean region keys, shorten Korean addresses, size map
 * padding and compare positions exactly. No state is shared except the constant LOCALITY_KEYS
 * array. A Naver info window closes itself through a timer on the main thread.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.naver.maps.map.overlay.InfoWindow;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.PolylineOverlay;

import java.util.ArrayList;
import java.util.List;

import app.config.DrawableRes;
import app.model.FriendInfo;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPolyline;

public class MapHelper {

    /**
     * 지역명 Key
     */
    public static final String[] LOCALITY_KEYS = {
            "Seoul",              // 서울
            "Incheon",            // 인천
            "Daejeon",            // 대전
            "Daegu",              // 대구
            "Busan",              // 부산
            "Kwangju",            // 광주
            "Ulsan",              // 울산
            "Gyeonggi-do",        // 경기도
            "Chungcheongbuk-do",  // 충청북도
            "Chungcheongnam-do",  // 충청남도
            "Jeollabuk-do",       // 전라북도
            "Jeollanam-do",       // 전라남도
            "Gangwon-do",         // 강원도
            "Gyeongsangbuk-do",   // 경상북도
            "Gyeongsangnam-do",   // 경상남도
            "Jeju-do"             // 제주도
    };

    /**
     *
     * @param googleLatLng
     * @return NaverMap LatLng
     */
    public static com.naver.maps.geometry.LatLng googleToNaverLatLng(LatLng googleLatLng) {
        // Copies only latitude and longitude; both types hold plain degrees, so no projection is
        // involved.
        return new com.naver.maps.geometry.LatLng(googleLatLng.latitude, googleLatLng.longitude);
    }

    /**
     *
     * @param googleLatLngList
     * @return NaverMap LatLng List
     */
    public static List<com.naver.maps.geometry.LatLng> googleToNaverLatLngList(List<LatLng> googleLatLngList) {
        // Pre-sized to the input, and it keeps the input order, so index i of the result matches
        // index i of the input.
        List<com.naver.maps.geometry.LatLng> naverLatLngList = new ArrayList<>(googleLatLngList.size());
        for (LatLng latLng : googleLatLngList) {
            naverLatLngList.add(googleToNaverLatLng(latLng));
        }
        return naverLatLngList;
    }

    public static LatLng naverToGoogleLatLng(com.naver.maps.geometry.LatLng naverLatLng) {
        return new LatLng(naverLatLng.latitude, naverLatLng.longitude);
    }

    public static List<LatLng> naverToGoogleLatLngList(List<com.naver.maps.geometry.LatLng> naverLatLngList) {
        List<LatLng> googleLatLngList = new ArrayList<>(naverLatLngList.size());
        for (com.naver.maps.geometry.LatLng latLng : naverLatLngList) {
            googleLatLngList.add(naverToGoogleLatLng(latLng));
        }
        return googleLatLngList;
    }

    public static void zoomPosition(GoogleMap googleMap, LatLng latLng, int zoom) {
        // A map that is not ready yet is ignored rather than failing.
        if(googleMap == null) {
            return;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }
    
    public static void zoomPosition(GoogleMap googleMap, LatLng latLng) {
        // Zoom level 17 is the default used by the two shorter overloads.
        zoomPosition(googleMap, latLng, 17);
    }
    
    public static void zoomPosition(GoogleMap googleMap, double lat, double lon) {
        zoomPosition(googleMap, new LatLng(lat, lon));
    }
    
    public static PolylineOptions createDefaultGpsPolylineOptions() {
        return createDefaultGpsPolylineOptions(Color.RED);
    }

    public static PolylineOptions createDefaultGpsPolylineOptions(int color) {
        // A color of 0 is treated as "no color given" and falls back to the no-argument overload.
        // That overload calls back with Color.RED, which is non-zero, so the recursion stops after
        // one round.
        if (color == 0) {
            return createDefaultGpsPolylineOptions();
        }
        // Width is 5 pixels, and geodesic lines follow the earth's curvature between points.
        return new PolylineOptions().width(5F).color(color).geodesic(true);
    }
    
    public static PolylineOptions createDefaultNetworkPolylineOptions() {
        return new PolylineOptions().width(5F).color(Color.GREEN).geodesic(true);
    }

    /**
     * The Daum and Naver variants set only the line color, keeping the SDK defaults for width.
     */
    public static MapPolyline createKakaoGpsPolylineOptions() {
        MapPolyline polyline = new MapPolyline();
        polyline.setLineColor(Color.RED);
        return polyline;
    }
    
    public static MapPolyline createKakaoNetworkPolylineOptions() {
        MapPolyline polyline = new MapPolyline();
        polyline.setLineColor(Color.GREEN);
        return polyline;
    }

    public static PolylineOverlay createNaverGpsPolyline() {
        PolylineOverlay polyline = new PolylineOverlay();
        polyline.setColor(Color.RED);
        return polyline;
    }

    public static PolylineOverlay createNaverNetworkPolyline() {
        PolylineOverlay polyline = new PolylineOverlay();
        polyline.setColor(Color.GREEN);
        return polyline;
    }

    public static InfoWindow createInfoWindow(String text, Marker marker, Context context) {
        InfoWindow infoWindow = new InfoWindow();
        // Closes any window already on the marker, so at most one is open from this helper.
        if(marker.getInfoWindow() != null) {
            marker.getInfoWindow().close();
        }

        infoWindow.open(marker);
        infoWindow.setAdapter(new InfoWindow.DefaultTextAdapter(context) {
            @NonNull
            @Override
            public CharSequence getText(@NonNull com.naver.maps.map.overlay.InfoWindow infoWindow) {
                return text;
            }
        });
        // 5초 후 윈도우 창 닫기
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fires 5000 ms later on the main looper. It closes only if the marker
                        // still shows this window, so an older timer never closes a newer window
                        // opened in between.
                        if(marker.getInfoWindow() != null && marker.getInfoWindow() == infoWindow) {
                            marker.getInfoWindow().close();
                        }
                    }
                }, 5000);

        return infoWindow;
    }

    public static GoogleMap.InfoWindowAdapter createDefaultInfoWindowAdapter(final Context context) {
        return createDefaultInfoWindowAdapter(context, Color.BLACK);
    }
    
    /**
     * The adapter builds the whole window in getInfoWindow. The title is bold and centered, the
     * snippet sits below it, and the background is tinted with the marker color taken from the
     * tag.
     */
    public static GoogleMap.InfoWindowAdapter createDefaultInfoWindowAdapter(final Context context, final int textColor) {
        return new GoogleMap.InfoWindowAdapter() {
            // Holds the snippet of the marker drawn most recently; it is read in the '#' check
            // below.
            private String snippet;
            
            @Override
            public View getInfoWindow(@NonNull com.google.android.gms.maps.model.Marker marker) {
                
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(DrawableRes.googlemap_marker_info_background);
                layout.setPadding(16, 16, 16, 16);
                
                this.snippet = marker.getSnippet();
                
                int markerColor;
                // The color comes from the tag. A FriendInfo gives its marker color, an Integer
                // gives its value, and any other tag, including null, gives 0.
                if(marker.getTag() instanceof FriendInfo) {
                    markerColor = ((FriendInfo)marker.getTag()).getMarkerColor();
                }
                else {
                    if(marker.getTag() instanceof Integer) {
                        markerColor = (int)marker.getTag();
                    }
                    else {
                        markerColor = 0;
                    }
                }

                TextView title = new TextView(context);
                title.setTextColor(textColor);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                // This local TextView shadows the snippet field; the field still holds the
                // marker's text.
                TextView snippet = new TextView(context);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());
                snippet.setTypeface(null, Typeface.BOLD);

                snippet.setTextColor(textColor);
                
                // With a color the background is tinted and the caller's textColor stays. With 0
                // the background keeps its resource look and both texts turn black, whatever
                // textColor was passed.
                if(markerColor != 0) {
                    Drawable wrappedDrawable = layout.getBackground();
                    wrappedDrawable = DrawableCompat.wrap(wrappedDrawable);
                    DrawableCompat.setTint(wrappedDrawable, markerColor);
                    layout.setBackground(wrappedDrawable);
                }
                else {
                    title.setTextColor(Color.BLACK);
                    snippet.setTextColor(Color.BLACK);
                }

                layout.addView(title);
                layout.addView(snippet);

                // Checking marker.getSnippet() for null first keeps startsWith from running on
                // null. A snippet such as "#abc" is hidden.
                if (marker.getSnippet() == null || this.snippet.startsWith("#")) {
                    snippet.setVisibility(View.GONE);
                }

                return layout;
            }

            @Override
            public View getInfoContents(@NonNull com.google.android.gms.maps.model.Marker marker) {
                // getInfoWindow always returns a view, so Google Maps does not use this content
                // view.
                return null;
            }
        };
    }

    /**
     * Only the hue reaches the default marker, so saturation and brightness are lost. Pure blue
     * gives hue 240.
     */
    public static BitmapDescriptor getMarkerIcon(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    public static BitmapDescriptor getMarkerIcon(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // text it cannot parse.
        return getMarkerIcon(Color.parseColor(color));
    }
    
    public static boolean hasLocality(String locality) {
        
        if(locality == null) {
            return false;
        }
        
        // Matching ignores case and hyphens, so "gyeonggido" and "GYEONGGI-DO" both match
        // "Gyeonggi-do".
        for(String oLocality : LOCALITY_KEYS) {
            oLocality = oLocality.toLowerCase();
            locality = locality.toLowerCase();
            if(oLocality.equals(locality)) {
                return true;
            }
            if(oLocality.replaceAll("-", "").equals(locality.replaceAll("-", ""))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 대한민국 접두사 제거
     * 
     * @param address
     * @return
     */
    public static String getLocaleSimpleAddress(String address) {
        if(address == null) {
            return null;
        }

        // The steps run in order, so a country prefix is removed before the city check. "대한민국
        // 서울특별시 중구" becomes "서울 중구". Each substring length equals its prefix's length including
        // the trailing space.
        if(address.startsWith("대한민국 ")) {
            address = address.substring(5);
        }
        
        if(address.startsWith("서울특별시 ")) {
            address = "서울 " + address.substring(6);
        }
        
        if(address.startsWith("제주특별자치도 ")) {
            address = "제주 " + address.substring(8);
        }
        
        if(address.startsWith("세종특별자치시 ")) {
            address = "세종시 " + address.substring(8);
        }
        
        return address;
    }
    
    public static int getPadding(Context context, View mapView) {
        int padding = mapView.getMeasuredWidth();
        int padding2 = mapView.getMeasuredHeight();
        
        // gps icon height + 25dp
        padding = context.getResources().getDrawable(DrawableRes.ic_gps_connected).getIntrinsicHeight() + ConversionUtils.dpToPx(context, 25F);
        
        // A map smaller than the padding in either dimension gets 0. Before layout both measured
        // sizes are 0, so the result is 0 as well.
        if(mapView.getMeasuredWidth() < padding || mapView.getMeasuredHeight() < padding) {
            padding = 0;
        }
        
        return padding;
    }
    
    public static boolean positionEquals(LatLng ll1, LatLng ll2) {
        // Uses exact double comparison with no tolerance, so two points a tiny fraction apart are
        // unequal. A null argument throws NullPointerException.
        return ll1.latitude == ll2.latitude && ll1.longitude == ll2.longitude;
    }

    public static boolean positionEqualsForNaverMap(com.naver.maps.geometry.LatLng ll1, com.naver.maps.geometry.LatLng ll2) {
        return ll1.latitude == ll2.latitude && ll1.longitude == ll2.longitude;
    }

    public static boolean positionEqualsForKakaoMap(MapPoint ll1, MapPoint ll2) {
        // Compares the geographic coordinates of the two points, not their map-projected
        // coordinates.
        return ll1.getMapPointGeoCoord().latitude == ll2.getMapPointGeoCoord().latitude && ll1.getMapPointGeoCoord().longitude == ll2.getMapPointGeoCoord().longitude;
    }
}
