package app.velveto;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.log4j.Logger;

import app.camera.CameraOptions;
import velveto.MediaRecorderWrapper;

/**
 * 카메라 미리보기(SurfaceTexture)를 화면에 그리고, 녹화 중이면 녹화기의 입력 surface 에도 그린다.
 * 마지막으로 그린 화면의 픽셀(RGBA)은 getPixelBuffer() 로 얻는다.
 */
public class PreviewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
	private static final Logger LOG = Logger.getLogger(PreviewRenderer.class);

	private final CameraRecordView view;
	private final CameraOptions options;
	private final float[] texMatrix = new float[16];
	private TextureQuad quad;
	private SurfaceTexture surfaceTexture;
	private int viewWidth;
	private int viewHeight;
	private ByteBuffer pixelBuffer;
	private volatile MediaRecorderWrapper recorder;
	private int recordWidth;
	private int recordHeight;

	public PreviewRenderer(CameraRecordView view, CameraOptions options) {
		this.view = view;
		this.options = options;
	}

	/**
	 * 녹화 시작: 다음 프레임부터 녹화기(width x height)에도 그린다.
	 */
	public void preparedSurfaceTexture(MediaRecorderWrapper recorder, int width, int height) {
		recorder.setVideo(true).setWidth(width).setHeight(height).resetDefaultAVValue();
		recordWidth = width;
		recordHeight = height;
		this.recorder = recorder;
	}

	public ByteBuffer getPixelBuffer() {
		return pixelBuffer;
	}

	public void stopRecord() {
		recorder = null;
	}

	public void destroy() {
		recorder = null;
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		quad = new TextureQuad(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		surfaceTexture = new SurfaceTexture(quad.texture);
		surfaceTexture.setOnFrameAvailableListener(this);
		if (!view.startPreview(surfaceTexture)) {
			LOG.error("camera preview start failed >> " + options);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		view.requestRender();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		SurfaceTexture texture = surfaceTexture;
		if (texture == null) {
			return;
		}
		texture.updateTexImage();
		texture.getTransformMatrix(texMatrix);
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		quad.draw(texMatrix);
		pixelBuffer.rewind();
		GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

		MediaRecorderWrapper r = recorder;
		if (r != null && !quad.drawTo(r, recordWidth, recordHeight, texMatrix)) {
			LOG.warn("media recorder start failed.");
			recorder = null;
		}
	}
}
