package app.grabber;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import app.media.Frame;

/**
 * 스트림 주소(파일, http)를 MediaExtractor 와 MediaCodec 으로 디코딩하여 한 프레임씩 읽는다.
 * 영상 프레임은 RGBA 로 바꾸어 image[0] 에 담는다. (같은 버퍼를 매 프레임 다시 쓴다)
 * 음성 프레임은 PCM 16bit 로 samples[0] 에 담는다.
 * MediaExtractor 가 열 수 없는 주소는 startAsync() 에서 onFailed 로 알린다.
 */
public class FrameGrabber {
	private static final Logger LOG = Logger.getLogger(FrameGrabber.class);
	private static final long TIMEOUT_US = 10000;

	private final String url;
	// ffmpeg 옵션 (기록만 한다)
	private final Map<String, String> options = new LinkedHashMap<>();
	private final Map<String, String> videoOptions = new LinkedHashMap<>();
	private MediaExtractor extractor;
	private Track video;
	private Track audio;
	private long timestamp;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private final Frame videoFrame = new Frame();
	private ByteBuffer rgba;

	public FrameGrabber(String url) {
		this.url = url;
	}

	public void setOption(String key, String value) {
		options.put(key, value);
	}

	public void setVideoOption(String key, String value) {
		videoOptions.put(key, value);
	}

	public void startAsync(final GrabberCallback callback) {
		new Thread("frame-grabber") {
			@Override
			public void run() {
				try {
					open();
				} catch (IOException | RuntimeException e) {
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

	private synchronized void open() throws IOException {
		LOG.debug("start >> " + url + " options=" + options + " video options=" + videoOptions);
		extractor = new MediaExtractor();
		extractor.setDataSource(url);
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (video == null && mime.startsWith("video/")) {
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
				video = new Track(i, format);
			} else if (audio == null && mime.startsWith("audio/")) {
				audio = new Track(i, format);
			}
		}
		if (video == null && audio == null) {
			throw new Exception("no audio / video track >> " + url);
		}
	}

	private synchronized void release() {
		for (Track track : new Track[]{video, audio}) {
			if (track != null) {
				track.codec.release();
			}
		}
		video = null;
		audio = null;
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
	}

	/**
	 * @return 다음 프레임. 스트림이 끝나면 null.
	 */
	public synchronized Frame grabFrame() throws Exception {
		if (extractor == null) {
			throw new Exception("grabber is not started.");
		}
		try {
			while (!isEnd(video) || !isEnd(audio)) {
				feedInput();
				Frame frame = drain(video);
				if (frame == null) {
					frame = drain(audio);
				}
				if (frame != null) {
					return frame;
				}
			}
			return null;
		} catch (IllegalStateException e) {
			throw new Exception("decode failed >> " + e.getMessage());
		}
	}

	private static boolean isEnd(Track track) {
		return track == null || track.outputEos;
	}

	private void feedInput() {
		int index = extractor.getSampleTrackIndex();
		Track track = (video != null && video.index == index) ? video : audio;
		if (index >= 0 && !track.inputEos) {
			int i = track.codec.dequeueInputBuffer(TIMEOUT_US);
			if (i >= 0) {
				int size = extractor.readSampleData(track.codec.getInputBuffer(i), 0);
				if (size >= 0) {
					track.codec.queueInputBuffer(i, 0, size, extractor.getSampleTime(), 0);
					extractor.advance();
				} else {
					track.codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					track.inputEos = true;
				}
			}
			return;
		}
		// 입력이 끝남 : 남은 디코더에 EOS 를 넣는다.
		for (Track t : new Track[]{video, audio}) {
			if (t != null && !t.inputEos) {
				int i = t.codec.dequeueInputBuffer(TIMEOUT_US);
				if (i >= 0) {
					t.codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					t.inputEos = true;
				}
			}
		}
	}

	private Frame drain(Track track) {
		if (isEnd(track)) {
			return null;
		}
		int i = track.codec.dequeueOutputBuffer(info, TIMEOUT_US);
		if (i < 0) {
			return null;
		}
		Frame frame = null;
		if (info.size > 0) {
			timestamp = info.presentationTimeUs;
			if (track == video) {
				frame = toVideoFrame(track.codec.getOutputImage(i));
			} else {
				ByteBuffer buf = track.codec.getOutputBuffer(i);
				buf.position(info.offset);
				buf.limit(info.offset + info.size);
				ShortBuffer pcm = ShortBuffer.allocate(info.size / 2);
				pcm.put(buf.order(ByteOrder.nativeOrder()).asShortBuffer());
				pcm.rewind();
				frame = new Frame();
				frame.samples = new ShortBuffer[]{pcm};
			}
		}
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			track.outputEos = true;
		}
		track.codec.releaseOutputBuffer(i, false);
		return frame;
	}

	/**
	 * YUV_420_888 -> RGBA (BT.601)
	 */
	private Frame toVideoFrame(Image image) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth(), h = image.getHeight();
		if (rgba == null || rgba.capacity() != w * h * 4) {
			rgba = ByteBuffer.allocateDirect(w * h * 4);
		}
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
		int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
		int uvRow = planes[1].getRowStride(), uvPixel = planes[1].getPixelStride();
		int pos = 0;
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int c = (y.get(row * yRow + col * yPixel) & 0xff) - 16;
				int uv = (row / 2) * uvRow + (col / 2) * uvPixel;
				int d = (u.get(uv) & 0xff) - 128;
				int e = (v.get(uv) & 0xff) - 128;
				rgba.put(pos++, clamp((298 * c + 409 * e + 128) >> 8));
				rgba.put(pos++, clamp((298 * c - 100 * d - 208 * e + 128) >> 8));
				rgba.put(pos++, clamp((298 * c + 516 * d + 128) >> 8));
				rgba.put(pos++, (byte) 255);
			}
		}
		image.close();
		videoFrame.imageWidth = w;
		videoFrame.imageHeight = h;
		videoFrame.image = new ByteBuffer[]{rgba};
		return videoFrame;
	}

	private static byte clamp(int value) {
		return (byte) Math.max(0, Math.min(255, value));
	}

	/**
	 * @return 마지막으로 읽은 프레임의 시간 (micro second)
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp micro second.
	 */
	public synchronized void setTimestamp(long timestamp) {
		extractor.seekTo(timestamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		for (Track track : new Track[]{video, audio}) {
			if (track != null) {
				track.codec.flush();
				track.inputEos = false;
				track.outputEos = false;
			}
		}
		this.timestamp = timestamp;
	}

	public boolean hasVideo() {
		return video != null;
	}

	public boolean hasAudio() {
		return audio != null;
	}

	public int getImageWidth() {
		return value(video, MediaFormat.KEY_WIDTH).intValue();
	}

	public int getImageHeight() {
		return value(video, MediaFormat.KEY_HEIGHT).intValue();
	}

	public double getFrameRate() {
		return value(video, MediaFormat.KEY_FRAME_RATE).doubleValue();
	}

	public int getVideoBitrate() {
		return value(video, MediaFormat.KEY_BIT_RATE).intValue();
	}

	public int getSampleRate() {
		return value(audio, MediaFormat.KEY_SAMPLE_RATE).intValue();
	}

	public int getAudioChannels() {
		return value(audio, MediaFormat.KEY_CHANNEL_COUNT).intValue();
	}

	public int getAudioBitrate() {
		return value(audio, MediaFormat.KEY_BIT_RATE).intValue();
	}

	private static Number value(Track track, String key) {
		return track == null ? 0 : track.format.getNumber(key, 0);
	}

	private class Track {
		final int index;
		final MediaFormat format;
		final MediaCodec codec;
		boolean inputEos;
		boolean outputEos;

		Track(int index, MediaFormat format) throws IOException {
			this.index = index;
			this.format = format;
			extractor.selectTrack(index);
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();
		}
	}

	public interface GrabberCallback {
		void onSuccess();

		void onFailed(Throwable e);
	}

	/**
	 * 스트림을 읽을 수 없는 경우.
	 */
	public static class Exception extends IOException {
		public Exception(String message) {
			super(message);
		}
	}
}
