package app.velveto;

import java.nio.ByteBuffer;

import app.camera.CameraOptions;

/**
 * 카메라 미리보기 / 녹화 화면.
 */
public interface CameraViewInterface {

	void initialize(CameraOptions options);

	/**
	 * @param params params[0] = 카메라 미리보기를 받을 SurfaceTexture
	 */
	boolean startPreview(Object... params);

	ByteBuffer getPixelBuffer();

	void release();
}
