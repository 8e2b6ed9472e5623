/*
 * Shows the camera preview on a GLSurfaceView through a PreviewRenderer and can pass frames from
 * that renderer to a MediaRecorderWrapper. initialize sets up GLES 2 rendering and opens the
 * camera. startPreview attaches the camera to the renderer's SurfaceTexture and stores the preview
 * size it actually got in the shared CameraOptions. prepareRecorder creates a single recorder,
 * startRecorder hands it to the renderer, and stopRecorder or release tears it down.
 */
package app.velveto;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import app.camera.CameraOptions;
import app.util.CameraUtils;
import velveto.MediaRecorderWrapper;

public class CameraRecordView extends GLSurfaceView implements CameraViewInterface {

	private static final Logger LOG = Logger.getLogger(CameraRecordView.class);

	public static final int CAMERA_FRONT = 1;
	public static final int CAMERA_BACK = 2;

	private Camera camera;
	private PreviewRenderer renderer;
	private CameraOptions options;
	private MediaRecorderWrapper recorder;

	public CameraRecordView(Context context) {
		super(context);
	}

	public CameraRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MediaRecorderWrapper prepareRecorder() {
		return prepareRecorder(null, null);
	}

	/**
	 * Only one recorder can exist at a time; a second call before stopRecorder throws. Null paths
	 * come from the no-argument overload and go to the builder as given.
	 */
	public MediaRecorderWrapper prepareRecorder(String videoFilePath, String audioFilePath) {
		if (recorder != null) {
			throw new RuntimeException("already started recording.");
		}
		recorder = new MediaRecorderWrapper.Builder(getContext(), videoFilePath, audioFilePath)
				.create();
		LOG.debug("record prepared.");
		return recorder;
	}

	public CameraOptions getCameraViewOptions() {
		return options;
	}

	@Override
	public ByteBuffer getPixelBuffer() {
		return renderer.getPixelBuffer();
	}

	@Override
	public void initialize(CameraOptions options) {
		this.options = options;

		LOG.info("starting......  >> " + options);
		setEGLContextClientVersion(2);
		renderer = new PreviewRenderer(this, options);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		if (camera == null) {
			try {
				camera = CameraUtils.prepareCamera(
						options.previewWidth, options.previewHeight,
						options.cameraFacing, options.previewFrameRate, options.autoFocus, ImageFormat.NV21);
				if (camera == null) {
					LOG.error("prepare camera failed.");
					return;
				}
			} catch (Exception e) {
				LOG.error("", e);
			}
		}
	}

	@Override
	public void release() {
		LOG.debug("release()");
		stopRecorder();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (renderer != null) {
			renderer.destroy();
			renderer = null;
		}
	}

	@Override
	public boolean startPreview(Object... params) {
		try {
			if (camera == null) {
				LOG.error("camera is null.");
				return false;
			}
			camera.setPreviewTexture((SurfaceTexture) params[0]);
			int rotation = CameraUtils.getCameraDisplayOrientation(getContext(), options.cameraFacing);
			Camera.Size size = camera.getParameters().getPreviewSize();
			options.previewWidth = size.width;
			options.previewHeight = size.height;

			LOG.debug("camera start >> preview=" + size.width + "x" + size.height + " orientation=" + rotation);

			camera.setDisplayOrientation(rotation);
			camera.startPreview();

			return true;
		} catch (IOException e) {
			LOG.error("", e);
			return false;
		}
	}

	/**
	 * Without a prior prepareRecorder this does nothing; otherwise the renderer starts feeding
	 * frames at the configured output size.
	 */
	public void startRecorder() {
		if (recorder == null) {
			return;
		}
		renderer.preparedSurfaceTexture(recorder, options.width, options.height);
		LOG.debug("record started.");
	}

	/**
	 * Safe to call with no recorder; it still tells the renderer to stop recording. release calls
	 * this before freeing the camera and renderer.
	 */
	public void stopRecorder() {
		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}
		if (renderer != null) {
			renderer.stopRecord();
		}
		LOG.debug("Camera record stopped.");
	}
}
