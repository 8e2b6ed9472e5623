// Stand-in for Google Maps' BitmapDescriptorFactory on the host (its Play-services delegate is never initialised
// there): each descriptor wraps what the code gave, a resource id, a bitmap or a default marker's hue.
package stubs.host;

import android.graphics.Bitmap;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
    }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(ObjectWrapper.wrap(image));
    }

    @Implementation
    protected static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(ObjectWrapper.wrap(hue));
    }
}
