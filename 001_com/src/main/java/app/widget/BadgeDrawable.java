package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * 비트맵 오른쪽 위에 새 소식 점을 그리는 drawable
 */
public class BadgeDrawable extends BitmapDrawable {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BadgeDrawable(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
        dotPaint.setColor(Color.RED);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 6f;
        canvas.drawCircle(bounds.right - radius, bounds.top + radius, radius, dotPaint);
    }

    public static class BadgeDrawableBuilder {

        private final Context context;
        private Bitmap bitmap;

        public BadgeDrawableBuilder(Context context) {
            this.context = context;
        }

        public BadgeDrawableBuilder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public BadgeDrawable create() {
            return new BadgeDrawable(context, bitmap);
        }
    }
}
