package app.velveto;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.lanravex.android.emergency.mqtt.message.BeginLiveStreamingMessage;
import com.octiplex.android.rtmp.RtmpConnectionListener;
import com.octiplex.android.rtmp.RtmpMuxer;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import app.emergency.support.LayoutParamsBuilder;
import app.util.CameraUtils;
import app.util.DeviceUtils;
import velveto.InputSurface;
import velveto.MediaRecorderWrapper;

/**
 * 카메라 영상과 마이크 음성을 미디어 서버로 송출한다. (사용자의 비상 호출 영상, 관제 중 보호자 음성)
 * streamUri (rtmp://host:port/app/streamId) 에 연결하고, MediaRecorderWrapper 로 H.264 / AAC 인코딩하여 rtmp muxer 로 보낸다.
 * 음성 일시정지 중에는 마이크 입력을 보내지 않으며, 그 시간은 송출 timestamp 에서 뺀다.
 */
@SuppressWarnings("deprecation")
public class LiveStreamer implements RtmpConnectionListener, MediaRecorderWrapper.StatusListener {
	private static final Logger LOG = Logger.getLogger(LiveStreamer.class);
	private static final int DEFAULT_RTMP_PORT = 1935;

	private final Context context;
	private final BeginLiveStreamingMessage message;
	private final LiveStateListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private RtmpMuxer rtmpMuxer;
	private String streamId;
	private MediaRecorderWrapper recorder;
	private Thread microphone;
	private Camera camera;
	private HandlerThread cameraThread;
	private Handler cameraHandler;
	private SurfaceTexture surfaceTexture;
	// 카메라 미리보기 창 (cameraPreview) 과 카메라 스레드가 그 창에 그리는 EGL surface
	private volatile TextureView previewView;
	private InputSurface previewSurface;
	private SurfaceTexture previewTarget;
	private LiveState state;
	private boolean audioPaused;
	private long pauseStarted;
	private long pausedNanos;

	public LiveStreamer(Context context, BeginLiveStreamingMessage message, LiveStateListener listener) {
		this.context = context;
		this.message = message;
		this.listener = listener;
	}

	public void liveStart() {
		if (state != null) {
			LOG.warn("live streamer has already been started >> " + state);
			return;
		}
		dispatch(LiveState.Connecting);
		showPreviewWindow(message.isCameraPreview());
		Uri uri = Uri.parse(message.getStreamUri());
		List<String> segments = uri.getPathSegments();
		if (uri.getHost() == null || segments.size() < 2) {
			onConnectionError(new IOException("stream uri syntax error >> " + message.getStreamUri()));
			return;
		}
		streamId = segments.get(segments.size() - 1);
		String app = TextUtils.join("/", segments.subList(0, segments.size() - 1));
		String serverUrl = uri.getScheme() + "://" + uri.getAuthority() + "/" + app;
		if (message.getCpsStreamId() != null) {
			Map<String, Object> cps = new LinkedHashMap<>();
			cps.put("type", "live");
			cps.put("flag", "publish");
			cps.put("streamId", message.getCpsStreamId());
			cps.put("receiverId", message.getCpsReceiverId());
			cps.put("tokenId", message.getCpsTokenId());
			app += "?cps=" + new Gson().toJson(cps);
		}
		LOG.debug("live start >> " + serverUrl + " app=" + app + " stream=" + streamId);
		rtmpMuxer = new RtmpMuxer(uri.getHost(), uri.getPort() == -1 ? DEFAULT_RTMP_PORT : uri.getPort());
		rtmpMuxer.start(this, app, serverUrl, null);
	}

	public void liveStop() {
		LOG.debug("live stop >> " + state);
		if (microphone != null) {
			microphone.interrupt();
		}
		stopCamera();
		if (recorder != null && recorder.isPrepared()) {
			recorder.stop();
		} else {
			finish();
		}
	}

	/**
	 * 카메라 미리보기 창을 켜고 끈다. (보호자의 cameraPreview, 관제 알림의 카메라 버튼)
	 */
	public void setCameraPreview(boolean cameraPreview) {
		message.setCameraPreview(cameraPreview);
		showPreviewWindow(cameraPreview);
	}

	/**
	 * 송출을 끊지 않고 카메라를 바꾼다. (보호자의 카메라 변경, cmd 5) 미리보기 창은 setCameraPreview 로,
	 * 방향이 바뀌면 카메라 스레드에서 카메라를 닫고 다른 방향의 카메라를 같은 surface 에 연다. 녹화기와 송출은 그대로다.
	 */
	public void changeCamera(int cameraFacing, boolean cameraPreview) {
		setCameraPreview(cameraPreview);
		if (cameraFacing == message.getCameraFacing()) {
			return;
		}
		message.setCameraFacing(cameraFacing);
		if (cameraHandler != null) {
			cameraHandler.post(new Runnable() {
				@Override
				public void run() {
					switchCamera();
				}
			});
		}
	}

	private synchronized void switchCamera() {
		if (camera == null) {
			return;
		}
		stopCamera();
		camera = CameraUtils.prepareCamera(message.getWidth(), message.getHeight(), message.getCameraFacing(),
				message.getVideoFrameRate(), true, ImageFormat.NV21);
		if (camera == null) {
			LOG.error("camera open failed. video is not published.");
			return;
		}
		startPreview();
	}

	/**
	 * EmergencyCallWidget 처럼 다른 앱 위에 창을 띄운다. 카메라 프레임은 카메라 스레드가 그린다. (drawPreview)
	 */
	private void showPreviewWindow(final boolean show) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				try {
					if (show && previewView == null && state != LiveState.Finalize) {
						int width = (int) (120 * context.getResources().getDisplayMetrics().density);
						previewView = new TextureView(context);
						windowManager.addView(previewView, new LayoutParamsBuilder().setWidth(width).setHeight(width * 4 / 3)
								.setType(DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR))
								.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
								.setFormat(PixelFormat.TRANSLUCENT).setGravity(Gravity.LEFT | Gravity.TOP).getLayoutParams());
					} else if (!show && previewView != null) {
						TextureView view = previewView;
						previewView = null;
						windowManager.removeView(view);
					}
				} catch (RuntimeException e) {
					LOG.error("camera preview window error", e);
					previewView = null;
				}
			}
		});
	}

	/**
	 * 미리보기 창이 있으면 같은 프레임을 창의 SurfaceTexture 에도 그린다. (camera thread)
	 */
	private void drawPreview(TextureQuad quad, float[] texMatrix) {
		TextureView view = previewView;
		SurfaceTexture target = view != null && view.isAvailable() ? view.getSurfaceTexture() : null;
		if (previewSurface != null && previewTarget != target) {
			previewSurface.release();
			previewSurface = null;
		}
		if (target == null) {
			return;
		}
		try {
			if (previewSurface == null) {
				previewSurface = new InputSurface(new Surface(target));
				previewTarget = target;
			}
			previewSurface.makeCurrent();
			GLES20.glViewport(0, 0, view.getWidth(), view.getHeight());
			quad.draw(texMatrix);
			previewSurface.swapBuffers();
		} catch (RuntimeException e) {
			LOG.error("camera preview draw failed.", e);
		}
	}

	public synchronized void onAudioPause() {
		if (!audioPaused) {
			audioPaused = true;
			pauseStarted = System.nanoTime();
		}
	}

	public synchronized void onAudioResume() {
		if (audioPaused) {
			audioPaused = false;
			pausedNanos += System.nanoTime() - pauseStarted;
			if (recorder != null) {
				recorder.setPauseTimestamp(pausedNanos);
			}
		}
	}

	public synchronized boolean isAudioPaused() {
		return audioPaused;
	}

	@Override
	public void onConnected() {
		rtmpMuxer.createStream(streamId);
	}

	@Override
	public void onReadyToPublish() {
		MediaRecorderWrapper.Builder builder = new MediaRecorderWrapper.Builder(context, null, null)
				.setAudio(message.isAudio())
				.setSampleRate(message.getAudioSampleRateHz())
				.setChannels(message.getAudioChannel())
				.setAudioBitRate(message.getAudioBitRate());
		if (message.isVideo()) {
			camera = CameraUtils.prepareCamera(message.getWidth(), message.getHeight(), message.getCameraFacing(),
					message.getVideoFrameRate(), true, ImageFormat.NV21);
			if (camera != null) {
				// 인코더 크기 = 카메라가 고른 미리보기 크기
				Camera.Size size = camera.getParameters().getPreviewSize();
				builder.setVideo(true).setWidth(size.width).setHeight(size.height)
						.setFrameRate(message.getVideoFrameRate()).setVideoBitRate(message.getVideoBitRate());
			} else {
				LOG.error("camera open failed. video is not published.");
			}
		}
		builder.setRtmpMuxer(rtmpMuxer);
		recorder = builder.create().setOnResultListener(this).resetDefaultAVValue();
		synchronized (this) {
			pauseStarted = System.nanoTime();
			pausedNanos = 0;
			recorder.setStartTimestamp(pauseStarted);
		}
		if (!recorder.prepare()) {
			return;
		}
		if (camera == null) {
			if (recorder.start()) {
				startMicrophone();
			}
			return;
		}
		cameraThread = new HandlerThread("live-camera");
		cameraThread.start();
		cameraHandler = new Handler(cameraThread.getLooper());
		cameraHandler.post(new Runnable() {
			@Override
			public void run() {
				startCamera(cameraHandler);
			}
		});
	}

	/**
	 * 카메라 미리보기를 인코더의 입력 surface 에 그린다.
	 * camera thread 에서 녹화기를 시작하므로 입력 surface 의 EGL context 는 이 스레드의 것이 된다.
	 */
	private void startCamera(Handler cameraHandler) {
		if (!recorder.start()) {
			return;
		}
		recorder.makeCurrent();
		final TextureQuad quad = new TextureQuad(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		final float[] texMatrix = new float[16];
		surfaceTexture = new SurfaceTexture(quad.texture);
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture texture) {
				if (recorder.isRecording()) {
					recorder.makeCurrent();
					texture.updateTexImage();
					texture.getTransformMatrix(texMatrix);
					quad.drawTo(recorder, recorder.getWidth(), recorder.getHeight(), texMatrix);
					drawPreview(quad, texMatrix);
				}
			}
		}, cameraHandler);
		startPreview();
		startMicrophone();
	}

	private void startPreview() {
		try {
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			LOG.error("camera preview failed.", e);
		}
	}

	private synchronized void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startMicrophone() {
		if (message.isAudio()) {
			microphone = new Microphone();
			microphone.start();
		}
	}

	@Override
	public void onConnectionError(IOException e) {
		LOG.error("rtmp connection error >> " + message.getStreamUri(), e);
		finish();
	}

	@Override
	public void onStatusChagned(MediaRecorderWrapper.Status status) {
		if (status == MediaRecorderWrapper.Status.Started) {
			dispatch(LiveState.Streaming);
		} else if (status == MediaRecorderWrapper.Status.Released) {
			finish();
		}
	}

	@Override
	public void onStatusError(MediaRecorderWrapper.Status status, Throwable e) {
		LOG.error("live streaming error >> " + status, e);
	}

	private synchronized void finish() {
		if (state == LiveState.Finalize) {
			return;
		}
		if (microphone != null) {
			microphone.interrupt();
		}
		stopCamera();
		showPreviewWindow(false);
		if (cameraThread != null) {
			cameraThread.quitSafely();
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		if (rtmpMuxer != null) {
			rtmpMuxer.deleteStream();
			rtmpMuxer.stop();
		}
		dispatch(LiveState.Finalize);
	}

	private void dispatch(final LiveState liveState) {
		state = liveState;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onChanged(liveState);
			}
		});
	}

	/**
	 * 마이크 입력 (PCM 16bit) 을 녹화기에 쓴다. 일시정지 중에는 버린다.
	 */
	private class Microphone extends Thread {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			int sampleRate = message.getAudioSampleRateHz();
			int channelConfig = message.getAudioChannel() > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, size);
			ShortBuffer pcm = ShortBuffer.allocate(size / 2);
			try {
				audioRecord.startRecording();
				while (!isInterrupted()) {
					int read = audioRecord.read(pcm.array(), 0, pcm.capacity());
					if (read > 0 && !isAudioPaused()) {
						recorder.wrtieSamplesShortBuffer(pcm, System.nanoTime() / 1000);
					}
				}
			} catch (Exception e) {
				LOG.error("microphone error >> " + e.getMessage());
			} finally {
				audioRecord.release();
				LOG.debug("[finished] microphone");
			}
		}
	}

	public enum LiveState {
		Connecting,
		Streaming,
		Finalize
	}

	public interface LiveStateListener {
		void onChanged(LiveState state);
	}
}
