package app.velveto;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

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

import velveto.MediaRecorderWrapper;

/**
 * 로컬 마이크 음성을 미디어 서버로 송출한다. (관제 중 보호자 음성)
 * streamUri (rtmp://host:port/app/streamId) 에 연결하고, 마이크 입력을 MediaRecorderWrapper 로 AAC 인코딩하여 rtmp muxer 로 보낸다.
 * 음성 일시정지 중에는 마이크 입력을 보내지 않으며, 그 시간은 송출 timestamp 에서 뺀다.
 */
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
		if (recorder != null && recorder.isPrepared()) {
			recorder.stop();
		} else {
			finish();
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
		builder.setRtmpMuxer(rtmpMuxer);
		recorder = builder.create().setOnResultListener(this);
		synchronized (this) {
			pauseStarted = System.nanoTime();
			pausedNanos = 0;
			recorder.setStartTimestamp(pauseStarted);
		}
		if (recorder.prepare() && recorder.start()) {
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
	public void onStatusChagned(MediaRecorderWrapper.Status2 status) {
		if (status == MediaRecorderWrapper.Status2.Started) {
			dispatch(LiveState.Streaming);
		} else if (status == MediaRecorderWrapper.Status2.Released) {
			finish();
		}
	}

	@Override
	public void onStatusError(MediaRecorderWrapper.Status2 status, Throwable e) {
		LOG.error("live streaming error >> " + status, e);
	}

	private synchronized void finish() {
		if (state == LiveState.Finalize) {
			return;
		}
		if (microphone != null) {
			microphone.interrupt();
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
