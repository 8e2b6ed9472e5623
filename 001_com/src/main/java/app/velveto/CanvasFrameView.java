package app.velveto;

import android.graphics.Bitmap;

/**
 * GL 대신 Canvas 로 프레임(Bitmap)을 그리는 화면. (FramePlayer 가 surfaceView 를 이 이름으로 확인한다)
 */
public interface CanvasFrameView {
	void drawFrame(Bitmap frame);
}
