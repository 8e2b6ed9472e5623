// Stand-in for places-compat's Place (the old Places API shim, on no registry here): a place found by a search.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
