package app.grabber;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;

import app.media.Frame;

/**
 * 스트림 주소(rtmp, http, 파일)를 FFmpeg (JavaCV 의 FFmpegFrameGrabber) 로 열고 디코딩하여 한 프레임씩 읽는다.
 * 영상 프레임은 RGBA 로 바꾸어 image[0] 에 담는다. (같은 버퍼를 매 프레임 다시 쓴다)
 * 음성 프레임은 PCM 16bit 로 samples[0] 에 담는다.
 * 열 수 없는 주소는 startAsync() 에서 onFailed 로 알린다.
 */
public class FrameGrabber {
	private static final Logger LOG = Logger.getLogger(FrameGrabber.class);

	private final String url;
	private final FFmpegFrameGrabber grabber;
	private final Frame videoFrame = new Frame();
	private ByteBuffer rgba;
	private boolean started;

	public FrameGrabber(String url) {
		this.url = url;
		grabber = new FFmpegFrameGrabber(url);
		grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
		grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
		// 스트림 탐색은 0.5초까지만 (기본 5초: fflags nobuffer 가 탐색에 읽은 앞부분을 버린다)
		grabber.setOption("analyzeduration", "500000");
	}

	public void setOption(String key, String value) {
		grabber.setOption(key, value);
	}

	public void setVideoOption(String key, String value) {
		grabber.setVideoOption(key, value);
	}

	public void startAsync(final GrabberCallback callback) {
		new Thread("frame-grabber") {
			@Override
			public void run() {
				try {
					open();
				} catch (Exception | RuntimeException e) {
					release();
					callback.onFailed(e);
					return;
				}
				callback.onSuccess();
			}
		}.start();
	}

	public void stopAsync(final GrabberCallback callback) {
		new Thread("frame-grabber-stop") {
			@Override
			public void run() {
				try {
					release();
				} catch (RuntimeException e) {
					callback.onFailed(e);
					return;
				}
				callback.onSuccess();
			}
		}.start();
	}

	private synchronized void open() throws Exception {
		LOG.debug("start >> " + url);
		try {
			grabber.start();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage());
		}
		started = true;
		if (!hasVideo() && !hasAudio()) {
			throw new Exception("no audio / video track >> " + url);
		}
	}

	private synchronized void release() {
		started = false;
		try {
			grabber.release();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			LOG.error("grabber release failed >> " + e.getMessage());
		}
	}

	/**
	 * @return 다음 프레임. 스트림이 끝나면 null.
	 */
	public synchronized Frame grabFrame() throws Exception {
		if (!started) {
			throw new Exception("grabber is not started.");
		}
		try {
			for (org.bytedeco.javacv.Frame frame = grabber.grabFrame(); frame != null; frame = grabber.grabFrame()) {
				if (frame.image != null) {
					return toVideoFrame(frame);
				}
				if (frame.samples != null) {
					ShortBuffer samples = (ShortBuffer) frame.samples[0];
					ShortBuffer pcm = ShortBuffer.allocate(samples.remaining());
					pcm.put(samples.duplicate());
					pcm.rewind();
					Frame audioFrame = new Frame();
					audioFrame.samples = new ShortBuffer[]{pcm};
					return audioFrame;
				}
			}
			return null;
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception("decode failed >> " + e.getMessage());
		}
	}

	/**
	 * RGBA 픽셀을 한 버퍼에 옮긴다. (줄 끝의 여백은 뺀다)
	 */
	private Frame toVideoFrame(org.bytedeco.javacv.Frame frame) {
		int w = frame.imageWidth, h = frame.imageHeight;
		if (rgba == null || rgba.capacity() != w * h * 4) {
			rgba = ByteBuffer.allocateDirect(w * h * 4);
		}
		ByteBuffer image = (ByteBuffer) frame.image[0];
		for (int row = 0; row < h; row++) {
			ByteBuffer line = image.duplicate();
			line.position(row * frame.imageStride).limit(row * frame.imageStride + w * 4);
			rgba.position(row * w * 4);
			rgba.put(line);
		}
		rgba.rewind();
		videoFrame.imageWidth = w;
		videoFrame.imageHeight = h;
		videoFrame.image = new ByteBuffer[]{rgba};
		return videoFrame;
	}

	/**
	 * @return 마지막으로 읽은 프레임의 시간 (micro second)
	 */
	public long getTimestamp() {
		return grabber.getTimestamp();
	}

	/**
	 * @param timestamp micro second.
	 */
	public synchronized void setTimestamp(long timestamp) throws Exception {
		try {
			grabber.setTimestamp(timestamp);
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception("seek failed >> " + e.getMessage());
		}
	}

	public boolean hasVideo() {
		return grabber.hasVideo();
	}

	public boolean hasAudio() {
		return grabber.hasAudio();
	}

	public int getImageWidth() {
		return grabber.getImageWidth();
	}

	public int getImageHeight() {
		return grabber.getImageHeight();
	}

	public double getFrameRate() {
		return grabber.getFrameRate();
	}

	public int getVideoBitrate() {
		return grabber.getVideoBitrate();
	}

	public int getSampleRate() {
		return grabber.getSampleRate();
	}

	public int getAudioChannels() {
		return grabber.getAudioChannels();
	}

	public int getAudioBitrate() {
		return grabber.getAudioBitrate();
	}

	public interface GrabberCallback {
		void onSuccess();

		void onFailed(Throwable e);
	}

	/**
	 * 스트림을 읽을 수 없는 경우.
	 */
	public static class Exception extends java.io.IOException {
		public Exception(String message) {
			super(message);
		}
	}
}
