package app.velveto;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.nio.Buffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.log4j.Logger;

import velveto.MediaRecorderWrapper;

/**
 * 그래버가 디코딩한 RGBA 영상 프레임을 GL 로 그린다.
 * 녹화기(h/w)가 있으면 같은 프레임을 녹화기의 입력 surface 에도 그린다.
 */
public class PlayerSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final Logger LOG = Logger.getLogger(PlayerSurfaceView.class);
	// RGBA 의 첫 줄이 화면 위쪽이 되도록 텍스처 y 좌표를 뒤집는다.
	private static final float[] FLIP_Y = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

	private MediaRecorderWrapper mediaRecorder;
	private TextureQuad quad;
	private int imageWidth;
	private int imageHeight;
	private Buffer image;
	private int viewWidth;
	private int viewHeight;
	private volatile boolean destroy;

	public PlayerSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public PlayerSurfaceView setMediaRecorder(MediaRecorderWrapper mediaRecorder) {
		this.mediaRecorder = mediaRecorder;
		return this;
	}

	/**
	 * 첫 영상 프레임. 그래버는 이후 프레임도 같은 버퍼에 담으므로 requestRender() 때마다 이 버퍼를 그린다.
	 */
	public void begin(int width, int height, Buffer image) {
		LOG.debug("begin >> " + width + "x" + height);
		this.imageWidth = width;
		this.imageHeight = height;
		this.image = image;
	}

	public boolean isDestroy() {
		return destroy;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		destroy = true;
		super.surfaceDestroyed(holder);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		quad = new TextureQuad(GLES20.GL_TEXTURE_2D);
		destroy = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		if (image == null) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			return;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, quad.texture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, imageWidth, imageHeight, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, image);
		quad.draw(FLIP_Y);
		if (mediaRecorder != null && !quad.drawTo(mediaRecorder, imageWidth, imageHeight, FLIP_Y)) {
			LOG.warn("media recorder start failed.");
			mediaRecorder = null;
		}
	}
}
