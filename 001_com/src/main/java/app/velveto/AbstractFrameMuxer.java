/*
 * Builds the shared base for frame recorders that mux audio and video into one output file. The
 * public prepare stores the stream settings, resolves the output destination through
 * getOutputFormat, raises too-low rates to the defaults, and then hands off to the subclass's own
 * prepare, so subclasses see final values and a ready OutputFormat. Subclasses supply start, stop
 * and the frame writers, and can call scanMediaFile after writing so the finished file is
 * registered for media scanning. The chained setters let callers adjust settings before or after
 * prepare.
 */
package app.velveto;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileDescriptor;

import org.apache.log4j.Logger;

import app.config.EmergencyApplication;
import app.media.Frame;
import app.util.FileUtils;
import app.util.MediaHelper;
import app.util.UriPathResolver;

abstract public class AbstractFrameMuxer implements FrameRecorder {

	protected static final Logger LOG = Logger.getLogger(AbstractFrameMuxer.class);

	protected Context context;
	protected boolean video;
	protected boolean audio;
	protected int width;
	protected int height;
	protected int frameRate;
	protected int videoBitRate;
	protected int sampleRate;
	protected int channels;
	protected int audioBitRate;
	protected String path;
	protected OutputFormat outputFormat;
	/**
	 * Non-null only when the application object is an EmergencyApplication; scanMediaFile uses it
	 * to choose how the file is scanned.
	 */
	protected EmergencyApplication listener;
	/**
	 * Passed along untouched to the application's scan registration; only set through
	 * setMediaRecorderArgs.
	 */
	protected Bundle mediaRecorderArgs;

	/**
	 * The order matters: getOutputFormat needs the context from the constructor and may throw
	 * before any subclass setup runs, and ensureMinimumFormat must run before prepare() so the
	 * subclass reads the clamped rates. sampleRate, channels, width and height are stored as
	 * given, with no clamping.
	 */
	@Override
	public void prepare(String path, boolean video, boolean audio, int width, int height, int frameRate,
			int videoBitRate, int sampleRate,
			int audioBitRate, int channels) throws MuxerException {
		this.path = path;
		this.video = video;
		this.audio = audio;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.videoBitRate = videoBitRate;
		this.sampleRate = sampleRate;
		this.audioBitRate = audioBitRate;
		this.channels = channels;
		this.outputFormat = getOutputFormat(context, path);
		ensureMinimumFormat();
		prepare();
	}

	public AbstractFrameMuxer(Context context) {
		this.context = context;
		if (context != null && context.getApplicationContext() != null && context.getApplicationContext() instanceof EmergencyApplication) {
			this.listener = (EmergencyApplication) context.getApplicationContext();
		}
	}

	abstract public void prepare();

	@Override
	abstract public void start();

	@Override
	abstract public void stop();

	@Override
	abstract public void writeAudioFrame(Frame frame, long totalDuration);

	@Override
	abstract public void writeVideoFrame(Frame frame, long totalDuration);

	/**
	 * Raises frame rate, video bit rate and audio bit rate to the defaults when they are below
	 * them, and logs each change. Higher values are kept, so these act as floors, not fixed
	 * values.
	 */
	private void ensureMinimumFormat() {
		if (getFrameRate() < DEFAULT_VIDEO_FORMAT.frameRate) {
			setFrameRate(DEFAULT_VIDEO_FORMAT.frameRate);
			LOG.warn("frame muxer force set >> framerate : " + getFrameRate());
		}
		if (getVideoBitRate() < DEFAULT_VIDEO_FORMAT.bitRate) {
			setVideoBitRate(DEFAULT_VIDEO_FORMAT.bitRate);
			LOG.warn("frame muxer force set >> video bitrate : " + getVideoBitRate());
		}
		if (getAudioBitRate() < DEFAULT_AUDIO_FORMAT.bitRate) {
			setAudioBitRate(DEFAULT_AUDIO_FORMAT.bitRate);
			LOG.warn("frame muxer force set >> audio bitrate : " + getAudioBitRate());
		}
	}


	/**
	 * Splits f at its last '/' into a directory and a file name; for "/sdcard/rec/a.mp4" that
	 * gives "/sdcard/rec" and "a.mp4". f must contain a '/', because with none lastIndexOf returns
	 * -1 and substring(0, -1) throws. A tree-URI directory is turned into a real path, and a file
	 * descriptor is fetched if that directory is not writable. A plain path is used as a File. On
	 * newer SDKs, paths containing "auto_record" or "sosea_media" go into the common document
	 * directory under the same file name.
	 */
	public static OutputFormat getOutputFormat(Context context, String f) throws MuxerException {
		OutputFormat outputFormat = new OutputFormat();
		final int sdk = Build.VERSION.SDK_INT;
		int pos = f.lastIndexOf("/");
		String pathDir = f.substring(0, pos);
		String fileName = f.substring(pos + 1);
		Uri uri = Uri.parse(pathDir);
		if (UriPathResolver.isTreeUri(uri)) {
			String pp =
					FileUtils.getRealPath(context, uri);
			pp += File.separator + fileName;
			File c = new File(pp);
			if (sdk >= Build.VERSION_CODES.R) {
				// from Android 11 the output goes to the common document directory
				if (f.contains("auto_record")) {
					c = new File(FileUtils.commonDocumentDirPath("auto_record") + File.separator + c.getName());
				} else if (f.contains("sosea_media")) {
					c = new File(FileUtils.commonDocumentDirPath("sosea_media") + File.separator + c.getName());
				}
				LOG.debug(">>>>>>>> AbstractFrameMuxer >> getOutputFormat android 11 only : " + c);
			}
			outputFormat.setFile(c);
			LOG.debug("output file[treeUri] >> " + c.getAbsolutePath());
			boolean mkdirResult = false;
			if (c.isDirectory() && !c.exists()) {
				mkdirResult = c.mkdirs();
			} else if (!c.getParentFile().exists()) {
				mkdirResult = c.getParentFile().mkdirs();
			} else {
				mkdirResult = true;
			}
			// A false result means the parent directory could not be created, so recording is
			// refused with a MuxerException rather than failing later on write.
			if (!mkdirResult) {
				throw new MuxerException("mkdir failed. [dir=" + c.getParentFile()
						.getAbsolutePath() + "] recorder is not possible.");
			}
			// When the resolved directory cannot be written through File, the output goes through
			// a document file descriptor taken from the tree URI instead. A null descriptor also
			// stops recording.
			if (!c.getParentFile().canWrite()) {
				FileDescriptor fd =
						FileUtils.getDocumentFileDescriptor(context, uri, fileName);
				if (fd != null) {
					outputFormat.setFd(fd);
				} else {
					throw new MuxerException("fd is null. [path=" + outputFormat.getFile().getAbsolutePath() + "] recorder is not possible.");
				}
			}
			if (outputFormat.getFd() == null) {
				outputFormat.setFile(c);
			}
		} else {
			File c = new File(f);

			if (sdk >= Build.VERSION_CODES.R) {
				// from Android 11 the output goes to the common document directory
				if (f.contains("auto_record")) {
					c = new File(FileUtils.commonDocumentDirPath("auto_record") + File.separator + c.getName());
				} else if (f.contains("sosea_media")) {
					c = new File(FileUtils.commonDocumentDirPath("sosea_media") + File.separator + c.getName());
				}

				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> AbstractFrameMuxer !isTreeuri f:" + f);
			}
			outputFormat.setFile(c);
			LOG.debug("output file[none] >> " + c.getAbsolutePath());
			boolean mkdirResult = false;
			if (c.isDirectory() && !c.exists()) {
				mkdirResult = c.mkdirs();
			} else if (!c.getParentFile().exists()) {
				mkdirResult = c.getParentFile().mkdirs();
			} else {
				mkdirResult = true;
			}
			if (!mkdirResult) {
				throw new MuxerException("mkdir failed. [dir=" + c.getParentFile()
						.getAbsolutePath() + "] recorder is not possible.");
			}
		}

		if (outputFormat.getFile() == null) {
			outputFormat.setFile(new File(f));
		}
		return outputFormat;
	}

	/**
	 * Does nothing when no output file was resolved. When the application listener exists,
	 * scanning is handed to it together with mediaRecorderArgs; otherwise MediaHelper scans the
	 * file directly.
	 */
	protected void scanMediaFile() {
		if (outputFormat.getFile() != null) {
			LOG.debug("media scan start >>>>> " + listener + ", " + outputFormat.getFile().getAbsolutePath());
			if (listener != null) {
				listener.registerRecordFileMediaFileScan(outputFormat.getFile(), mediaRecorderArgs);
			} else {
				MediaHelper.scanFile(listener, outputFormat.getFile());
			}
		}
	}

	public boolean isVideo() {
		return video;
	}

	/**
	 * Each setter returns this so several settings can be chained in one expression.
	 */
	public AbstractFrameMuxer setVideo(boolean video) {
		this.video = video;
		return this;
	}

	public boolean isAudio() {
		return audio;
	}

	public AbstractFrameMuxer setAudio(boolean audio) {
		this.audio = audio;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public AbstractFrameMuxer setWidth(int width) {
		this.width = width;
		return this;
	}

	public int getHeight() {
		return height;
	}

	public AbstractFrameMuxer setHeight(int height) {
		this.height = height;
		return this;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public AbstractFrameMuxer setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		return this;
	}

	public int getVideoBitRate() {
		return videoBitRate;
	}

	public AbstractFrameMuxer setVideoBitRate(int videoBitRate) {
		this.videoBitRate = videoBitRate;
		return this;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public AbstractFrameMuxer setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
		return this;
	}

	public int getChannels() {
		return channels;
	}

	public AbstractFrameMuxer setChannels(int channels) {
		this.channels = channels;
		return this;
	}

	public int getAudioBitRate() {
		return audioBitRate;
	}

	public AbstractFrameMuxer setAudioBitRate(int audioBitRate) {
		this.audioBitRate = audioBitRate;
		return this;
	}

	public Context getContext() {
		return context;
	}

	public AbstractFrameMuxer setContext(Context context) {
		this.context = context;
		return this;
	}

	public Bundle getMediaRecorderArgs() {
		return mediaRecorderArgs;
	}

	public AbstractFrameMuxer setMediaRecorderArgs(Bundle mediaRecorderArgs) {
		this.mediaRecorderArgs = mediaRecorderArgs;
		return this;
	}
}
