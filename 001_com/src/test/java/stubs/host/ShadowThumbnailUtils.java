// Stand-in for Android's ThumbnailUtils.createImageThumbnail on the host (under Robolectric its ImageDecoder has no
// decoder and it throws): the picture decoded by BitmapFactory, scaled down to fit the kind's size (MINI_KIND 512,
// MICRO_KIND 96 pixels on its longer side), as a device's thumbnail. Registered in robolectric.properties.
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ThumbnailUtils.class)
public class ShadowThumbnailUtils {

    @Implementation
    protected static Bitmap createImageThumbnail(String filePath, int kind) {
        Bitmap picture = BitmapFactory.decodeFile(filePath);
        if (picture == null) {
            return null;
        }
        float scale = Math.min(1f, (kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96f : 512f) / Math.max(picture.getWidth(), picture.getHeight()));
        return scale == 1f ? picture : Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * scale), Math.round(picture.getHeight() * scale), true);
    }
}
