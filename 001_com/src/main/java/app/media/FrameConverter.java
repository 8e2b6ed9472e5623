package app.media;

import android.graphics.Bitmap;

/**
 * RGBA 영상 프레임을 Bitmap 으로 바꾼다. (Canvas 로 그리는 화면용)
 */
public class FrameConverter {

	private Bitmap bitmap;

	public Bitmap convert(Frame frame) {
		if (frame == null || frame.image == null) {
			return null;
		}
		if (bitmap == null || bitmap.getWidth() != frame.imageWidth || bitmap.getHeight() != frame.imageHeight) {
			bitmap = Bitmap.createBitmap(frame.imageWidth, frame.imageHeight, Bitmap.Config.ARGB_8888);
		}
		frame.image[0].rewind();
		bitmap.copyPixelsFromBuffer(frame.image[0]);
		return bitmap;
	}
}
