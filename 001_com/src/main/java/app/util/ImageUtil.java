package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageUtil {

    public static void releaseImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void releaseImage(Drawable drawable) {
        if (drawable == null) return;
        drawable.setCallback(null);
        if (drawable instanceof BitmapDrawable) {
            releaseImage(((BitmapDrawable) drawable).getBitmap());
        }
    }

    /** 이미지뷰의 드로어블 콜백을 끊고 비움 */
    public static void releaseCallbackImage(ImageView imageView) {
        if (imageView == null) return;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        imageView.setImageDrawable(null);
    }

    /** 부모에서 떼어냄 (다이얼로그에 다시 붙이는 지도뷰 등) */
    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
