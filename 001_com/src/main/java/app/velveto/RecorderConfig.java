package app.velveto;

import java.io.File;
import java.io.FileDescriptor;

/**
 * 녹화 / 송출 설정.
 */
public interface RecorderConfig {

	/** 영상 기본값: 이보다 낮은 프레임율 / 비트율은 기본값으로 올린다. */
	VideoFormat DEFAULT_VIDEO_FORMAT = new VideoFormat(30, 1000000);

	/** 음성 기본값: 44.1 kHz mono, AAC 64 kbps. (rtmp 헤더의 sample rate index 3 = 44 kHz) */
	AudioFormat DEFAULT_AUDIO_FORMAT = new AudioFormat(44100, 1, 64000);

	class VideoFormat {
		public final int frameRate;
		public final int bitRate;

		public VideoFormat(int frameRate, int bitRate) {
			this.frameRate = frameRate;
			this.bitRate = bitRate;
		}
	}

	class AudioFormat {
		public final int sampleRate;
		public final int channels;
		public final int bitRate;

		public AudioFormat(int sampleRate, int channels, int bitRate) {
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.bitRate = bitRate;
		}
	}

	/**
	 * 녹화 파일 출력 대상: 파일 또는 (Android 11 이상 SAF 의) file descriptor 와 MediaMuxer 출력 형식.
	 */
	class OutputFormat {
		private File file;
		private FileDescriptor fd;
		private int format;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public FileDescriptor getFd() {
			return fd;
		}

		public void setFd(FileDescriptor fd) {
			this.fd = fd;
		}

		public int getFormat() {
			return format;
		}

		public void setFormat(int format) {
			this.format = format;
		}
	}

	/** 녹화 파일을 만들 수 없는 경우. */
	class MuxerException extends Exception {
		public MuxerException(String message) {
			super(message);
		}
	}
}
