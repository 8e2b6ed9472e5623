// Stand-in for Google Maps' CameraUpdateFactory on the host (its Play-services delegate is never initialised there):
// each CameraUpdate wraps the move it makes, which the map stand-in (ShadowGoogleMap) applies to its camera.
package stubs.host;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.lang.reflect.Field;
import java.util.function.UnaryOperator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        return update(camera -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(camera -> new CameraPosition(target, zoom, camera.tilt, camera.bearing));
    }

    /** the bounds' centre, zoomed so that their larger span fills a 256-pixel world tile */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
        float zoom = (float) Math.min(21, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
        return update(camera -> new CameraPosition(bounds.getCenter(), zoom, camera.tilt, camera.bearing));
    }

    private static CameraUpdate update(UnaryOperator<CameraPosition> move) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class, ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
    }

    @SuppressWarnings("unchecked")
    static CameraPosition applyTo(CameraUpdate update, CameraPosition camera) {
        for (Field field : CameraUpdate.class.getDeclaredFields()) {
            if (field.getType() == IObjectWrapper.class) {
                UnaryOperator<CameraPosition> move = (UnaryOperator<CameraPosition>) ObjectWrapper.unwrap(ReflectionHelpers.getField(update, field.getName()));
                return move.apply(camera);
            }
        }
        return camera;
    }
}
