// Stand-in for the Kakao (Daum) Map SDK v1's MapPOIItem: a named marker at a point.
package net.daum.mf.map.api;

public class MapPOIItem {
    private String itemName;
    private MapPoint mapPoint;
    private MarkerType markerType;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public void setMarkerType(MarkerType markerType) {
        this.markerType = markerType;
    }

    public enum MarkerType {
        YellowPin
    }
}
