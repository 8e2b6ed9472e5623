package app.velveto;

import app.media.Frame;

/**
 * 그래버에서 받은 프레임을 파일로 저장하는 녹화기.
 */
public interface FrameRecorder extends RecorderConfig {

	void prepare(String path, boolean video, boolean audio, int width, int height, int frameRate,
			int videoBitRate, int sampleRate, int audioBitRate, int channels) throws MuxerException;

	void start();

	void stop();

	/**
	 * @param timestamp micro second.
	 */
	void writeVideoFrame(Frame frame, long timestamp);

	void writeAudioFrame(Frame frame, long timestamp);
}
