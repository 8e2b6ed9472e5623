// Stand-in for the Kakao (Daum) Map SDK v1's MapPoint (shipped as a jar, on no registry): a point in degrees.
package net.daum.mf.map.api;

public class MapPoint {
    private final GeoCoordinate geoCoordinate;

    private MapPoint(double latitude, double longitude) {
        geoCoordinate = new GeoCoordinate(latitude, longitude);
    }

    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        return new MapPoint(latitude, longitude);
    }

    public GeoCoordinate getMapPointGeoCoord() {
        return geoCoordinate;
    }

    public static class GeoCoordinate {
        public double latitude;
        public double longitude;

        public GeoCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
