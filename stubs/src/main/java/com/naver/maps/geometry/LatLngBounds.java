// Stand-in for the Naver Map SDK's LatLngBounds: the box around the points given to its Builder.
package com.naver.maps.geometry;

import java.util.List;

public class LatLngBounds {
    private final LatLng southWest;
    private final LatLng northEast;

    LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    /** false when no point was given (or a point had no position) */
    public boolean isValid() {
        return southWest.latitude <= northEast.latitude && southWest.longitude <= northEast.longitude;
    }

    public static class Builder {
        private double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public Builder include(List<LatLng> points) {
            for (LatLng point : points) {
                include(point);
            }
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
