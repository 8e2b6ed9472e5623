package app.velveto;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.media.Frame;

/**
 * 그래버에서 받은 프레임(RGBA 영상, PCM 16bit 음성)을 MediaCodec 으로 인코딩하여 MediaMuxer 로 파일에 저장한다. (s/w 녹화)
 * 프레임은 인코더 입력 형식(NV12, PCM)으로 복사하여 큐에 넣고, 녹화 스레드가 꺼내어 인코딩한다.
 * start() 전, stop() 후의 프레임과 큐가 가득 찼을 때(인코딩이 늦을 때)의 프레임은 버린다.
 */
public class SoftwareRecorder extends AbstractFrameMuxer {

	/** 인코딩을 기다릴 수 있는 최대 프레임 수 */
	static final int MAX_QUEUED_FRAMES = 30;
	private static final long TIMEOUT_US = 10000;

	private final BlockingQueue<Sample> queue = new LinkedBlockingQueue<>(MAX_QUEUED_FRAMES);
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private MediaMuxer muxer;
	private Encoder videoEncoder;
	private Encoder audioEncoder;
	private boolean muxerStarted;
	private volatile boolean recording;
	private int dropped;

	public SoftwareRecorder(Context context) {
		super(context);
	}

	@Override
	public void prepare() {
		try {
			if (outputFormat.getFd() != null) {
				muxer = new MediaMuxer(outputFormat.getFd(), outputFormat.getFormat());
			} else {
				muxer = new MediaMuxer(outputFormat.getFile().getAbsolutePath(), outputFormat.getFormat());
			}
			if (video) {
				MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
				format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
				videoEncoder = new Encoder(format);
			}
			if (audio) {
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
				audioEncoder = new Encoder(format);
			}
			LOG.debug("s/w recorder prepared >> " + path + " " + width + "x" + height + " " + frameRate + " fps.");
		} catch (IOException | RuntimeException e) {
			LOG.error("s/w recorder prepare failed.", e);
			release();
		}
	}

	@Override
	public void start() {
		if (muxer == null || recording) {
			LOG.warn("s/w recorder is not prepared.");
			return;
		}
		for (Encoder encoder : new Encoder[]{videoEncoder, audioEncoder}) {
			if (encoder != null) {
				encoder.codec.start();
			}
		}
		recording = true;
		new Thread("software-recorder") {
			@Override
			public void run() {
				record();
			}
		}.start();
	}

	@Override
	public void stop() {
		recording = false;
	}

	@Override
	public void writeVideoFrame(Frame frame, long timestamp) {
		if (videoEncoder == null || frame.image == null || frame.imageWidth != width || frame.imageHeight != height || !accept()) {
			return;
		}
		ByteBuffer rgba = (ByteBuffer) frame.image[0];
		byte[] nv12 = new byte[width * height * 3 / 2];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = (row * width + col) * 4;
				int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
				nv12[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((row & 1) == 0 && (col & 1) == 0) {
					int q = width * height + (row / 2) * width + col;
					nv12[q] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					nv12[q + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		queue.offer(new Sample(videoEncoder, nv12, timestamp));
	}

	@Override
	public void writeAudioFrame(Frame frame, long timestamp) {
		if (audioEncoder == null || frame.samples == null || frame.samples.length == 0
				|| !(frame.samples[0] instanceof ShortBuffer) || !accept()) {
			return;
		}
		ShortBuffer pcm = ((ShortBuffer) frame.samples[0]).duplicate();
		pcm.clear();
		ByteBuffer bytes = ByteBuffer.allocate(pcm.capacity() * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(pcm);
		queue.offer(new Sample(audioEncoder, bytes.array(), timestamp));
	}

	private boolean accept() {
		if (!recording) {
			return false;
		}
		if (queue.remainingCapacity() == 0) {
			if (dropped++ % 100 == 0) {
				LOG.warn("frame queue is full. dropped frames >> " + dropped);
			}
			return false;
		}
		return true;
	}

	private void record() {
		try {
			while (recording || !queue.isEmpty()) {
				Sample sample = queue.poll(10, TimeUnit.MILLISECONDS);
				if (sample != null) {
					encode(sample);
				}
				drain(videoEncoder, 0);
				drain(audioEncoder, 0);
			}
			for (Encoder encoder : new Encoder[]{videoEncoder, audioEncoder}) {
				if (encoder != null) {
					encoder.codec.queueInputBuffer(encoder.codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
			}
			while ((videoEncoder != null && !videoEncoder.eos) || (audioEncoder != null && !audioEncoder.eos)) {
				drain(videoEncoder, TIMEOUT_US);
				drain(audioEncoder, TIMEOUT_US);
			}
		} catch (InterruptedException | RuntimeException e) {
			LOG.error("s/w recorder failed.", e);
		} finally {
			boolean written = muxerStarted;
			release();
			try {
				if (written) {
					scanMediaFile();
				}
			} catch (RuntimeException e) {
				LOG.error("media scan failed.", e);
			}
			LOG.debug("[finished] s/w recorder. dropped frames >> " + dropped);
		}
	}

	private void encode(Sample sample) {
		MediaCodec codec = sample.encoder.codec;
		int index = codec.dequeueInputBuffer(TIMEOUT_US);
		if (index < 0) {
			drain(videoEncoder, 0);
			drain(audioEncoder, 0);
			index = codec.dequeueInputBuffer(TIMEOUT_US);
		}
		if (index < 0) {
			dropped++;
			return;
		}
		ByteBuffer input = codec.getInputBuffer(index);
		input.clear();
		int length = Math.min(input.remaining(), sample.data.length);
		input.put(sample.data, 0, length);
		codec.queueInputBuffer(index, 0, length, sample.timestamp, 0);
	}

	private void drain(Encoder encoder, long timeoutUs) {
		while (encoder != null && !encoder.eos) {
			int index = encoder.codec.dequeueOutputBuffer(info, timeoutUs);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				encoder.track = muxer.addTrack(encoder.codec.getOutputFormat());
				if ((videoEncoder == null || videoEncoder.track >= 0) && (audioEncoder == null || audioEncoder.track >= 0)) {
					muxer.start();
					muxerStarted = true;
				}
			} else if (index >= 0) {
				// csd (codec specific data) 는 addTrack 의 format 으로 전달된다.
				if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					ByteBuffer output = encoder.codec.getOutputBuffer(index);
					output.position(info.offset);
					output.limit(info.offset + info.size);
					muxer.writeSampleData(encoder.track, output, info);
				}
				encoder.codec.releaseOutputBuffer(index, false);
				encoder.eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			} else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return;
			}
		}
	}

	private void release() {
		for (Encoder encoder : new Encoder[]{videoEncoder, audioEncoder}) {
			if (encoder != null) {
				encoder.codec.release();
			}
		}
		videoEncoder = null;
		audioEncoder = null;
		if (muxer != null) {
			try {
				if (muxerStarted) {
					muxer.stop();
				}
			} catch (IllegalStateException e) {
				LOG.error("muxer stop failed >> " + e.getMessage());
			}
			muxer.release();
			muxer = null;
			muxerStarted = false;
		}
	}

	private static class Encoder {
		final MediaCodec codec;
		int track = -1;
		boolean eos;

		Encoder(MediaFormat format) throws IOException {
			codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
	}

	private static class Sample {
		final Encoder encoder;
		final byte[] data;
		final long timestamp;

		Sample(Encoder encoder, byte[] data, long timestamp) {
			this.encoder = encoder;
			this.data = data;
			this.timestamp = timestamp;
		}
	}
}
