// What the host's map stand-ins for Marker, Circle and Polygon share: the map the overlay is on, its tag, and being
// taken off the map; an overlay equals only itself (the real ones compare their Play-services delegates).
package stubs.host;

abstract class MapOverlay {
    private ShadowGoogleMap map;
    private Object overlay;
    private Object tag;

    void put(ShadowGoogleMap map, Object overlay) {
        this.map = map;
        this.overlay = overlay;
        map.overlays.add(overlay);
    }

    void removeFromMap() {
        map.overlays.remove(overlay);
    }

    /** whether the overlay is still on its map */
    public boolean isOnMap() {
        return map.overlays.contains(overlay);
    }

    ShadowGoogleMap map() {
        return map;
    }

    Object tag() {
        return tag;
    }

    void tag(Object tag) {
        this.tag = tag;
    }

    boolean same(Object other) {
        return overlay == other;
    }

    int identity() {
        return System.identityHashCode(overlay);
    }
}
