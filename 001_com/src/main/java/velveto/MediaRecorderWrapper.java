/*
 * Encodes video and audio with MediaCodec and writes the result either to a MediaMuxer file (path
 * or file descriptor) or to an RtmpMuxer stream. Settings come from the Builder or the setters;
 * prepare() must run before start(). prepare() configures the encoders and the file muxer. start()
 * creates the video input surface, starts the encoders, and launches one drain thread per encoder,
 * plus an optional AudioRecord capture thread and a watcher thread that joins them all and then
 * releases everything. stop() only signals end of stream, and the drain loops end when they see
 * it. The recording and muxerStarted flags are shared across those threads, and RTMP posts are
 * serialised on one lock.
 */
package velveto;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Process;

import androidx.annotation.NonNull;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import com.octiplex.android.rtmp.AACAudioFrame;
import com.octiplex.android.rtmp.AACAudioHeader;
import com.octiplex.android.rtmp.RtmpMuxer;
import com.octiplex.android.rtmp.H264VideoFrame;
import app.media.Frame;
import app.velveto.AbstractFrameMuxer;
import app.velveto.RecorderConfig;
import app.config.DefaultPaths;
import app.config.EmergencyApplication;
import app.config.StringRes;
import app.util.AudioUtils;
import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.ThrottledLogger;

/**
 * MediaCodec 기반의 하드웨어 녹화기.
 * 인코딩된 데이터는 MediaMuxer (파일) 또는 rtmp muxer 로 출력한다.
 * 음성 녹음을 위해서 별도의 {@link AudioRecord} 를 사용할 수 있다.
 */
public class MediaRecorderWrapper {
    private static final Logger LOG = Logger.getLogger(MediaRecorderWrapper.class);

    /**
     * Used to resolve the output target, to show failure toasts and to find the
     * EmergencyApplication host.
     */
    private final Context context;
    // 최종 파일 이름
    private final String outputUri;
    /**
     * With audio, this decides which encoders prepare() creates; each one adds one to
     * encoderCount.
     */
    private boolean video;
    private boolean audio;
    // supported = mp4, webm
    private String format;
    private String videoMimeType;
    private String audioMimeType;
    private int width;
    private int height;
    private int colorFormat;
    /**
     * Read only when prepareVideoEncoder builds the MediaFormat, so changes after prepare() have
     * no effect on the encoder; resetDefaultAVValue may raise it.
     */
    private int frameRate;
    private int videoBitRate;

    //-------------------------------------------
    // AudioFormat
    //-------------------------------------------
    private int sampleRate;
    private int channels;
    /**
     * prepareAudioEncoder replaces values above 10,000,000 with the default audio bit rate before
     * configuring the codec.
     */
    private int audioBitRate;

    /**
     * When true and an audio encoder exists, start() launches a DefaultAudioRecorder that captures
     * microphone PCM and queues it into the audio encoder.
     */
    private boolean useDefaultAudioRecorder; // 오디오 녹음을 위해서 별도의 AudioRecord 를 사용.

    /**
     * When non-null, prepare() creates no MediaMuxer, the drain threads post FLV-style frames here
     * instead, and the video keyframe interval becomes one second.
     */
    private RtmpMuxer rtmpMuxer;
    /**
     * Passed unchanged to the host when the finished file is registered for a media scan.
     */
    private Bundle mediaRecorderArgs;
    //-------------------------------------------
    // Encoding
    //-------------------------------------------
    private boolean prepared;
    /**
     * Number of encoders prepare() created. A drain thread starts the file muxer once it adds the
     * track whose index is encoderCount - 1. For example, with video and audio the count is 2,
     * tracks get indices 0 and 1, and the muxer starts after index 1 is added.
     */
    private int encoderCount;
    /**
     * Set by start() only after all threads are launched; the write methods reject input until
     * then.
     */
    private boolean started;

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * File muxer, created in prepare() only when there is no rtmpMuxer; stays null for RTMP
     * output.
     */
    private MediaMuxer muxer;

    /**
     * Resolved once in the constructor from outputUri and holds either a file descriptor or a
     * File, plus the MediaMuxer format; stays null when outputUri is null.
     */
    private RecorderConfig.OutputFormat output;
    /**
     * Minimum PCM buffer size from AudioUtils, set in prepare(); the audio encoder's max input
     * size is twice this value.
     */
    private int audioBufferSize;
    private byte[] audioBuffer;
    /**
     * Wraps audioBuffer in little-endian order, so putShort writes 16-bit samples straight into
     * audioBuffer's bytes, which are then copied into the codec input.
     */
    private ByteBuffer audioInputBuffer;

    /**
     * Set by whichever drain thread adds the last track. writeSamples and the file write path drop
     * data while it is false.
     */
    private boolean muxerStarted;
    /**
     * Set at the start of releaseEncoders; from then on swapBuffers, makeCurrent and the write
     * methods return without touching the codecs.
     */
    private boolean released;
    /**
     * Set by stop() so the write methods stop queuing new input after end of stream was requested.
     */
    private boolean eos;
    private boolean syncFrame;
    /**
     * True from start() until an end-of-stream buffer arrives on either track, stop() is called
     * without a video encoder, or signalling/posting fails. Every drain loop polls it.
     */
    private boolean recording;

    /**
     * The watcher thread created in start() joins these thread fields in turn and then calls
     * finish().
     */
    private Thread videoDrainThread;
    private Thread audioDrainThread;
    private Thread audioRecordThread; // default audio recorder

    /**
     * Wraps the video encoder's input surface created in start(); makeCurrent and swapBuffers
     * drive it, and releaseEncoders releases it.
     */
    private InputSurface inputSurface;

    private StatusListener statusListener;

    //-------------------------------------------
    // EmergencyApplication 을 통한 녹화파일 Scan
    //-------------------------------------------
    private EmergencyApplication host;

    /**
     * Only reachable through Builder.create(). Format must be non-null when outputUri is set,
     * because resolveOutputFile compares it.
     */
    private MediaRecorderWrapper(
            Context context,
            String outputFileUri,
            boolean video,
            boolean audio,
            String format,
            String videoMimeType,
            String audioMimeType,
            int width,
            int height,
            int colorFormat,
            int frameRate,
            int videoBitRate,
            int samplingRate,
            int channels,
            int audioBitRate,
            boolean useDefaultAudioRecorder,
            RtmpMuxer rtmpMuxer,
            Bundle mediaRecorderArgs) {

        this.context = context;
        this.outputUri = outputFileUri;
        this.video = video;
        this.audio = audio;
        this.format = format;
        this.videoMimeType = videoMimeType;
        this.audioMimeType = audioMimeType;
        this.width = width;
        this.height = height;
        this.colorFormat = colorFormat;
        this.frameRate = frameRate;
        this.videoBitRate = videoBitRate;

        this.sampleRate = samplingRate;
        this.channels = channels;
        this.audioBitRate = audioBitRate;
        this.useDefaultAudioRecorder = useDefaultAudioRecorder;

        this.rtmpMuxer = rtmpMuxer;
        this.mediaRecorderArgs = mediaRecorderArgs;

        // The host is kept only when the application context is an EmergencyApplication;
        // releaseEncoders uses it to register the recorded file for scanning.
        if (context.getApplicationContext() instanceof EmergencyApplication) {
            host = (EmergencyApplication) context.getApplicationContext();
        }
        // Runs last because it reads context, outputUri and format, which are assigned above.
        resolveOutputFile();
    }

    /*
    * mediacodec 에서 출력된 byte[] 은 flv 로 전송이 가능한 형태임.
    * */
    private void postVideoFrame(boolean isHeader, long timestamp, byte[] data, boolean keyframe) {
        // Shares lock with postAudioData, so video and audio drain threads never call the
        // RtmpMuxer at the same time.
        synchronized (lock) {
            try {
                // The anonymous frame captures the parameters; data is the array the drain thread
                // just copied out of the codec buffer.
                rtmpMuxer.postVideo(new H264VideoFrame() {
                    @Override
                    public boolean isHeader() {
                        return isHeader;
                    }

                    @Override
                    public long getTimestamp() {
                        return timestamp;
                    }

                    @Override
                    @NonNull
                    public byte[] getData() {
                        return data;
                    }

                    @Override
                    public boolean isKeyframe() {
                        return keyframe;
                    }
                });
            } catch (Exception e) {
                // A failed post stops the recorder, which signals end of stream on the video
                // encoder. It reports the error against the Started stage and clears recording, so
                // both drain loops exit.
                LOG.error(">>>>>>>>>>>> postVideoFrame ", e);

                stop();
                LOG.error("message: " + e.getMessage());

                notifyError(Status.Started, e);

                recording = false;
            }
        }
    }

    /**
     * SneakyThrows lets the IOException from createEncoderByType escape without a throws clause;
     * prepare() catches it and finishes the recorder.
     */
    @SneakyThrows
    private void prepareAudioEncoder() {
        // Each instance configures its audio encoder at most once; prepare() itself refuses a
        // second call before getting here.
        if (audioEncoder != null) {
            throw new RuntimeException("encoder has already been prepared.");
        }

        LOG.debug("prepare-audio [mimeType=" + audioMimeType + "] >> " + sampleRate + " hz. channels:" + channels + " [" + (audioBitRate / 1000) + " kbps.]");

        MediaFormat audioFormat = MediaFormat.createAudioFormat(
                audioMimeType,
                sampleRate, // samplingRate
                channels);  // channels

        // The AAC mime type (the Builder default) gets the AAC LC profile; other audio mime types
        // are configured without a profile.
        if (audioMimeType.equals("audio/mp4a-latm")) {
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }

        // For example, 128000 passes through unchanged, while 20000000 is replaced with
        // RecorderConfig's default audio bit rate, and the field itself is overwritten.
        if (audioBitRate > 10000000) { // illegal value
            audioBitRate = RecorderConfig.DEFAULT_AUDIO_FORMAT.bitRate;
        }
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);

        // Depends on audioBufferSize, which prepare() computes before this method; with a
        // 4096-byte minimum buffer the limit is 8192 bytes.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioBufferSize * 2);

        audioEncoder = MediaCodec.createEncoderByType(audioMimeType);
        // Configured without a surface, so PCM must be queued by hand through
        // wrtieSamplesShortBuffer.
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        LOG.debug("[media-recorder] prepared audio encoder");
    }

    /**
     * The video encoder takes surface input; frames arrive through the InputSurface created in
     * start(), and the colorFormat field is not used here.
     */
    @SneakyThrows
    private void prepareVideoEncoder() {
        if (videoEncoder != null) {
            throw new RuntimeException("encoder has already been prepared.");
        }

        LOG.debug("prepare-video [mimeType=" + videoMimeType + "] >> " + width + "x" + height + "[" + videoBitRate / 1000 + " kbps.] " + frameRate + " fps.");

        MediaFormat videoFormat;
        videoFormat = MediaFormat.createVideoFormat(videoMimeType, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        if (rtmpMuxer != null) {
            // rtmp 전송 시 키프레임 주기를 1초로 설정함.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        } else {
            // For file output a keyframe is requested every 10 seconds; at 30 fps that is one
            // keyframe per 300 frames.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        }

        videoEncoder = MediaCodec.createEncoderByType(videoMimeType);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        LOG.debug("[media-recorder] prepared video encoder");
    }

    /**
     * Called only through finish(), after a failed prepare or start, or from the watcher thread
     * once all recording threads have ended. The encoders are stopped before the muxer is
     * finalised.
     */
    private void releaseEncoders() {
        // Set first so the render and write methods stop using the codecs and surface while they
        // are being torn down.
        released = true;

        LOG.debug("releaseEncoder()");

        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }

        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (muxer != null) {
            try {
                // MediaMuxer.stop throws when the muxer was never started (no sample track added),
                // so it is only called when muxerStarted is set, and any exception is logged
                // instead of aborting the release.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                LOG.error("", e);
            }
            muxer.release();
            muxer = null;
        }

        // 안드로이드 시스템에 녹화 파일 스캔을 요청함.
        try {
            // Only file outputs are scanned; descriptor-based outputs and RTMP-only recordings
            // (output null) skip this step.
            if (output != null && output.getFile() != null) {
                LOG.debug("media scan start >> " + output.getFile().getAbsolutePath());
                if (host != null) {
                    host.registerRecordFileMediaFileScan(output.getFile(), mediaRecorderArgs);
                } else {
                    MediaHelper.scanFile(host, output.getFile());
                }
            }
        } catch (Exception e) {
            LOG.error("", e);
        }

        // Released is always the last status a listener sees; the file has been finalised and the
        // scan requested before it fires.
        notifyStatus(Status.Released);
    }

    /**
     * signalEndOfInputStream() 를 호출할 수 없는 경우 EOS 플래그를 설정할 수 없으므로
     * 그에 따른 Exception 에 대한 처리가 필요함.
     */
    private void signalEndOfStream(MediaCodec encoder) {
        // If signalling fails, no end-of-stream buffer will ever reach the drain loops, so
        // recording is cleared to end them directly.
        try {
            encoder.signalEndOfInputStream();
            LOG.debug("HW send signal end of stream. >> " + encoder);
        } catch (Exception e) {
            recording = false;
            LOG.error("HW send signal end of stream. >> " + encoder + " err >> " + e.getMessage());
        }
    }

    /**
     * Static and fixed; it does not read an instance's format field.
     */
    public static String getOuputFormat() {
        return "mp4";
    }

    // trackType : 1 = video, 2 = audio
    private Thread startDrainThread(final int trackType, final MediaCodec codec) {
        // The track name is only used in log messages.
        final String trackName = (trackType == 1 ? "video" : "audio");
        LOG.debug("start drain encoder >> " + trackName);
        final ThrottledLogger throttle = new ThrottledLogger(ThrottledLogger.LogLevel.DEBUG, 1000);

        Thread thread = new Thread() {
            // Per-thread base time: the first output buffer's presentation time. It is subtracted
            // from later file samples so the track starts near zero; for example, 5,033,333 minus
            // a base of 5,000,000 gives 33,333 µs.
            long startPresentationTimeUs = 0;

            @Override
            public void run() {
                // Stays -1 until this thread's codec reports its output format and the track is
                // added to the file muxer.
                int trackIdx = -1;

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Fetched once before the loop and indexed by the value dequeueOutputBuffer
                // returns.
                ByteBuffer[] buffers = codec.getOutputBuffers();

                while (!Thread.interrupted() && recording) {
                    // A timeout of 0 makes this non-blocking; it returns INFO_TRY_AGAIN_LATER at
                    // once when no output is ready, so the loop polls continuously.
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: // API 21 >= deprecated
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // Tracks can only be added before the muxer starts, and RTMP output
                            // has no muxer, so this branch does nothing in that case.
                            if (muxer != null && !muxerStarted) {
                                if (trackIdx >= 0) {
                                    LOG.error(trackName + " >> twice trackIndex !");
                                    continue;
                                }
                                trackIdx = muxer.addTrack(codec.getOutputFormat());
                                LOG.debug("HWMedia [" + trackName + "] muxer addTrack  ============> trackIdx:" + trackIdx);

                                // Relies on MediaMuxer handing out indices 0, 1 in call order, so
                                // the thread that adds the last track is the one that starts the
                                // muxer.
                                if (!muxerStarted && (trackIdx == encoderCount - 1)) {
                                    muxer.start();
                                    LOG.debug("muxer >> started.");
                                    muxerStarted = true;
                                }
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            if (outputBufferIndex >= 0) {
                                // Taken from the first output buffer, which is usually codec
                                // config data, so later samples are measured from it.
                                if (startPresentationTimeUs == 0) {
                                    startPresentationTimeUs = bufferInfo.presentationTimeUs;
                                    LOG.warn(">>>>> startPresentationTimeUs > " + startPresentationTimeUs);
                                }
                                ByteBuffer buf = buffers[outputBufferIndex];

                                if (buf == null) {
                                    LOG.error("couldn't fetch buffer at index " + outputBufferIndex);
                                    throw new RuntimeException("couldn't fetch buffer at index " + outputBufferIndex);
                                }

                                // flv 출력.
                                if (rtmpMuxer != null) {
                                    // RTMP timestamps are wall-clock milliseconds, not codec
                                    // timestamps. startTimestamp and pauseTimestamp are
                                    // nanoTime-based values the caller supplies. For example, now
                                    // 3,500,000,000 ns, start 1,000,000,000 ns and pause
                                    // 500,000,000 ns give 2000 ms.
                                    long timestamp = (System.nanoTime() - startTimestamp - pauseTimestamp) / 1000000;
                                    // Codec config buffers carry the stream headers rather than
                                    // media data; postAudioData turns them into the AAC header.
                                    boolean header = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                                    // 지금은 keyframe 뿐만 아니라 header 가 아닌 경우에 대해서 모두 전송한다.
                                    boolean keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && !header;

                                    // The window is narrowed to the valid bytes so the copy below
                                    // takes exactly bufferInfo.size bytes.
                                    buf.position(bufferInfo.offset);
                                    buf.limit(bufferInfo.offset + bufferInfo.size);
                                    if (trackType == 1) {
                                        byte[] data = new byte[bufferInfo.size];
                                        buf.get(data);
                                        // Each video buffer is posted as its own frame.
                                        // writeVideoFrame is then set, which
                                        // wrtieSamplesShortBuffer and wrtieVideoFrame check before
                                        // accepting input.
                                        postVideoFrame(header, timestamp, data, keyframe);
                                        if (! writeVideoFrame) {
                                            writeVideoFrame = true;
                                        }
                                    } else {
                                        byte[] data = new byte[bufferInfo.size];
                                        buf.get(data);
                                        postAudioData(header, timestamp, data);
                                    }
                                    //-------------------------------------------------------------------------------
                                } else {
                                    // codec 에 데이터 전달시 MediaMuxer 관련 FLAG 가 자동으로 설정되며
                                    // BUFFER_FLAG_CODEC_CONFIG 플래그가 설정되는 경우 해당 데이터는 csd(codec specific data) 를 의미하는 것임.
                                    // csd 데이터 사이즈는 0 으로 설정되어야 한다. (=무시됨)
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        bufferInfo.size = 0;
                                    }

                                    if (bufferInfo.size != 0) {
                                        // Samples produced before every track is added are
                                        // dropped, because MediaMuxer rejects writes before start.
                                        if (muxerStarted) {
                                            // Rebases the timestamp on this track's own first
                                            // buffer; the two tracks keep separate bases.
                                            bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - startPresentationTimeUs;
                                            // adjust the ByteBuffer values to match BufferInfo
                                            buf.position(bufferInfo.offset);
                                            buf.limit(bufferInfo.offset + bufferInfo.size);

                                            muxer.writeSampleData(trackIdx, buf, bufferInfo);
                                        }
                                    }
                                }

                                // The buffer goes back to the codec after its bytes have been
                                // copied or written; false means nothing is rendered.
                                codec.releaseOutputBuffer(outputBufferIndex, false);
                                // The end-of-stream flag on either track clears the shared
                                // recording flag, which ends this loop and the other track's loop
                                // on their next check.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    LOG.debug(trackName + " >> signal eos.");
                                    recording = false;
                                }
                            }
                    }
                }
                LOG.debug("encoder finish >> " + trackName);
            }
        };
        thread.start();
        return thread;
    }

    /**
     * Callbacks run on whichever thread triggers them: the caller of prepare/start/stop, a drain
     * thread on an RTMP failure, or the watcher thread for Finished and Released.
     */
    public interface StatusListener {
        void onStatusChagned(Status status);

        void onStatusError(Status status, Throwable e);
    }

    /**
     * Notifies Finished before tearing down, so listeners see Finished, then Released from
     * releaseEncoders.
     */
    private void finish() {
        LOG.debug("finish()");

        notifyStatus(Status.Finished);

        releaseEncoders();
    }

    /**
     * Resolves output uri.
     * 출력 대상을 확인할 수 없는 경우 기본 녹화 경로를 사용한다.
     */
    private void resolveOutputFile() {
        // A null uri leaves output null, which prepare() accepts only when an rtmpMuxer is set.
        if (outputUri != null) {
            try {
                output = AbstractFrameMuxer.getOutputFormat(context, outputUri);
            } catch (RecorderConfig.MuxerException e) {
                LOG.error("", e);
                // default path...
                output = new RecorderConfig.OutputFormat();
                File defaultFile = new File(outputUri);
                output.setFile(new File(DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath(), defaultFile.getName()));
                DialogUtils.showToast(context, context.getString(StringRes.src_hmr_save_default_directory, DefaultPaths.DEFAULT_RECORD_FILE_PATH.getAbsolutePath()));
            }

            // Any value other than mp4 or webm leaves whatever format the resolved output already
            // had.
            if (format.equals("mp4")) {
                output.setFormat(MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else if (format.equals("webm")) {
                output.setFormat(MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);
            }
            LOG.debug(">> output format = " + format + "(" + output.getFormat() + ")");
        }
    }

    /**
     * Both notify helpers do nothing until setOnResultListener has been called.
     */
    private void notifyStatus(Status status) {
        if (statusListener != null) {
            statusListener.onStatusChagned(status);
        }
    }

    private void notifyError(Status status, Throwable t) {
        if (statusListener != null) {
            statusListener.onStatusError(status, t);
        }
    }

    /**
     * A listener sees these in declaration order. Errors are reported with the stage that failed:
     * Prepared for prepare(), Started for start() or RTMP posting.
     */
    public enum Status {
        Prepared,
        Started,
        Finished,
        Released,
    }
    //-----------------------------------------
    // AUDIO (RTMP)
    //-----------------------------------------
    private void postAudioData(boolean header, long timestamp, byte[] data) {
        synchronized (lock) {
            try {
                // Codec config data is sent once as the AAC header; every other buffer becomes a
                // timestamped audio frame.
                if (header) { // send header without timestamp (only first data)
                    rtmpMuxer.setAudioHeader(new AACAudioHeader() {
                        @Override
                        public int getSampleSizeIndex() {
                            return 3;
                        }

                        @Override
                        public int getNumberOfChannels() {
                            // Reports the channel count from the outer recorder's current field.
                            return channels;
                        }

                        @Override
                        @NonNull
                        public byte[] getData() {
                            return data;
                        }
                    });

                } else {
                    rtmpMuxer.postAudio(new AACAudioFrame() {
                        @Override
                        public long getTimestamp() {
                            return timestamp;
                        }

                        @NonNull
                        @Override
                        public byte[] getData() {
                            return data;
                        }
                    });
                }
            } catch (Exception e) {
                // Unlike the video path, a failed audio post is only logged; recording continues.
                LOG.error(">>>>> post audio frame failed. message:  " + e.getMessage());
            }
        }
    }

    /**
     * Although declared here, instance initialisers run before the constructor body, so the lock
     * already exists before any drain thread can use it.
     */
    private final Object lock = new Object();
    /**
     * A nanoTime-based value set by the caller through setStartTimestamp; RTMP timestamps are
     * measured from it.
     */
    private long startTimestamp;
    /**
     * Nanoseconds subtracted from RTMP timestamps; the caller keeps it up to date through
     * setPauseTimestamp.
     */
    private long pauseTimestamp;

    /**
     * Captures 16-bit PCM from the camcorder audio source and hands each buffer to
     * wrtieSamplesShortBuffer until stop() interrupts the thread.
     */
    public class DefaultAudioRecorder extends Thread {
        private AudioRecord audioRecord;
        /**
         * Copied from the outer recorder when start() creates the thread, so later setter calls do
         * not affect a running capture.
         */
        private final int sampleRate = MediaRecorderWrapper.this.sampleRate;
        /**
         * Any channel count above 1 records stereo; 1 or less records mono.
         */
        private final int channelConfig = MediaRecorderWrapper.this.channels > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                LOG.error("min buffer size is bad value.");
            }

            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    minBufferSize);

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LOG.error("audio record state not initalized.");
            }

            // Holds minBufferSize / 2 shorts, because each 16-bit sample takes two bytes; for
            // example, 3584 bytes become 1792 shorts.
            ShortBuffer PCM = ShortBuffer.allocate(minBufferSize / 2);

            // If recording cannot start, the AudioRecord is released and the thread ends; the
            // audio encoder keeps running with no input.
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                LOG.error("", e);
                audioRecord.release();
                audioRecord = null;
                return;
            }
            LOG.info("default audio recorder >> start >> buffer = " + minBufferSize);

            // Runs until stop() interrupts the thread; read errors and empty reads are logged and
            // the next read is tried.
            while (!Thread.interrupted()) {
                try {
                    int result = audioRecord.read(PCM.array(), 0, PCM.capacity());
                    if (result == AudioRecord.ERROR_INVALID_OPERATION ||
                            result == 0) {
                        LOG.error("read audio data error. result >> " + result);
                    } else {
                        // post to muxer.
                        MediaRecorderWrapper.this.wrtieSamplesShortBuffer(PCM, System.nanoTime() / 1000);
                    }
                } catch (Exception e) {
                    LOG.error("", e);
                }
            }

            // Runs only after the loop ends; the AudioRecord is stopped before it is released.
            releaseAudioRecord();
            LOG.debug("[finished] default audio recorder");
        }

        private void releaseAudioRecord() {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

            LOG.debug("[release] default audio recorder");
        }
    }

    /**
     * The mime types default to AVC and AAC; every other field stays zero, false or null until
     * set.
     */
    public static class Builder {
        private final Context context;
        private final String outputUri;
        private boolean video;
        private boolean audio;
        private String format;
        private String videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        private String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        private int width;
        private int height;
        private int colorFormat;
        private int frameRate;
        private int videoBitRate;

        //-------------------------------------------
        // AudioFormat
        //-------------------------------------------
        private int sampleRate;
        private int channels;
        private int audioBitRate;

        private boolean useDefaultAudioRecorder; // 오디오 녹음을 위해서 별도의 AudioRecord 를 사용.
        private RtmpMuxer rtmpMuxer;
        private Bundle mediaRecorderArgs;

        /**
         * outputUri may be null when an RtmpMuxer will be set; format must be non-null whenever
         * outputUri is not, since create() resolves the output at once.
         */
        public Builder(Context context, String outputUri, String format ) {
            this.context = context;
            this.outputUri = outputUri;
            this.format = format;
        }

        /**
         * The constructor resolves the output file immediately, so every field that affects output
         * must be set before this call.
         */
        public MediaRecorderWrapper create() {
            return new MediaRecorderWrapper(
                    context,
                    outputUri,
                    video,
                    audio,
                    format,
                    videoMimeType,
                    audioMimeType,
                    width,
                    height,
                    colorFormat,
                    frameRate,
                    videoBitRate,
                    sampleRate,
                    channels,
                    audioBitRate,
                    useDefaultAudioRecorder,
                    rtmpMuxer,
                    mediaRecorderArgs);
        }

        public int getAudioBitRate() {
            return audioBitRate;
        }

        public String getAudioMimeType() {
            return audioMimeType;
        }

        public int getChannels() {
            return channels;
        }

        public int getColorFormat() {
            return colorFormat;
        }

        public String getFormat() {
            return format;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public int getHeight() {
            return height;
        }

        public Bundle getMediaRecorderArgs() {
            return mediaRecorderArgs;
        }

        public RtmpMuxer getRtmpMuxer() {
            return rtmpMuxer;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getVideoBitRate() {
            return videoBitRate;
        }

        public String getVideoMimeType() {
            return videoMimeType;
        }

        public int getWidth() {
            return width;
        }

        public boolean isAudio() {
            return audio;
        }

        public boolean isUseDefaultAudioRecorder() {
            return useDefaultAudioRecorder;
        }

        public boolean isVideo() {
            return video;
        }

        public Builder setAudio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Builder setAudioBitRate(int audioBitRate) {
            this.audioBitRate = audioBitRate;
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder setChannels(int channels) {
            this.channels = channels;
            return this;
        }

        public Builder setColorFormat(int colorFormat) {
            this.colorFormat = colorFormat;
            return this;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setMediaRecorderArgs(Bundle mediaRecorderArgs) {
            this.mediaRecorderArgs = mediaRecorderArgs;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void setRtmpMuxer(RtmpMuxer rtmpMuxer) {
            this.rtmpMuxer = rtmpMuxer;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseDefaultAudioRecorder(boolean useDefaultAudioRecorder) {
            this.useDefaultAudioRecorder = useDefaultAudioRecorder;
            return this;
        }

        public Builder setVideo(boolean video) {
            this.video = video;
            return this;
        }

        public Builder setVideoBitRate(int videoBitRate) {
            this.videoBitRate = videoBitRate;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }
    }

    /**
     * Logged by prepare() as a one-line summary of the encoder settings.
     */
    public String debug() {
        return "[media-recorder] outputUri=" + outputUri + " >>>>> " +
                String.format("[output=%s v=%b %dx%d frameRate=%d bitRate=%d] [a=%b channels=%d sampleRate=%d birRate=%d]",
                        format,
                        video, width, height, frameRate, videoBitRate,
                        audio, channels, sampleRate, audioBitRate);
    }


    public int getAudioBitRate() {
        return audioBitRate;
    }

    public String getAudioMimeType() {
        return audioMimeType;
    }

    public int getChannels() {
        return channels;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    public String getFormat() {
        return format;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public Bundle getMediaRecorderArgs() {
        return mediaRecorderArgs;
    }

    public StatusListener getOnResultListener() {
        return statusListener;
    }

    public long getPauseTimestamp() {
        return pauseTimestamp;
    }

    public RtmpMuxer getRtmpMuxer() {
        return rtmpMuxer;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public String getVideoMimeType() {
        return videoMimeType;
    }

    public int getWidth() {
        return width;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isUseDefaultAudioRecorder() {
        return useDefaultAudioRecorder;
    }

    public boolean isVideo() {
        return video;
    }

    /**
     * Does nothing before start(), after release, or when recording audio only, because no input
     * surface exists then.
     */
    public void makeCurrent() {
        if (isRecording() && !released) {
            if (inputSurface != null) {
                inputSurface.makeCurrent();
            }
        }
    }

    /**
     * Returns false without side effects if the recorder is already prepared or released. Any
     * other failure runs finish(), which releases the recorder and sets released, so a failed
     * recorder cannot be prepared again.
     */
    public boolean prepare() {
        if (prepared) {
            LOG.warn("has already been prepared.");
            return false;
        }

        if (released) {
            LOG.warn("has already been released.");
            return false;
        }

        LOG.debug("prepared >> " + debug());

        // Neither a file nor a stream target exists; the error is reported and the recorder
        // released.
        if (outputUri == null && rtmpMuxer == null) {
            IllegalArgumentException e = new IllegalArgumentException("output target is not specified. check file uri or rtmp muxer.");
            LOG.error("", e);
            notifyError(Status.Prepared, e);
            finish();
            return false;
        }

        try {
            if (isAudio()) {
                //---------------------------------------------------
                // 오디오 입력을 위해서 버퍼를 준비한다.
                // 16bit => byte 를 2을 갖는다.
                //---------------------------------------------------
                audioBufferSize = AudioUtils.getMinBufferSize(sampleRate, channels);
                // Allocated whenever audio is enabled, before prepareAudioEncoder reads
                // audioBufferSize.
                audioBuffer = new byte[audioBufferSize];
                audioInputBuffer = ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN);
            }

            if (video) {
                // The count is raised before each encoder is prepared, so it matches the number of
                // tracks the drain threads will add.
                encoderCount++;
                prepareVideoEncoder();
            }

            if (audio) {
                encoderCount++;
                prepareAudioEncoder();
            }

            if (encoderCount == 0) {
                throw new IllegalArgumentException("encoder is empty. set video/audio");
            }

            // muxer 는 외부에서 전달된 경우 이미 만들어져 있음.
            if (rtmpMuxer != null) {
                LOG.info("use rtmp muxer.");
            } else {
                // A file descriptor takes precedence over the file path; output is non-null here
                // because outputUri must be set when there is no rtmpMuxer.
                if (output.getFd() != null) {
                    LOG.debug("create muxer >> output >> fd >> " + output.getFd());
                    muxer = new MediaMuxer(output.getFd(), output.getFormat());
                } else {
                    LOG.debug("create muxer >> output >> file >> " + output.getFile().getAbsolutePath());
                    muxer = new MediaMuxer(output.getFile().getAbsolutePath(), output.getFormat());
                }
            }

            // Set only after the encoders and the muxer were created without error.
            prepared = true;
            notifyStatus(Status.Prepared);
        } catch (Exception e) {
            LOG.error("", e);

            // Shows the failure to the user, then reports it as a Prepared-stage error and
            // releases everything.
            DialogUtils.showToast(context, "media-recorder >> prepare failed >> " + e.getMessage());

            notifyError(Status.Prepared, e);
            finish();

            return false;
        }
        return true;
    }

    /**
     * 기본값보다 낮은 프레임율 / 비트율은 기본값으로 올린다.
     */
    public MediaRecorderWrapper resetDefaultAVValue() {
        // Only raises values, never lowers them; it must run before prepare(), because the
        // encoders read these fields only then.
        if (getFrameRate() < RecorderConfig.DEFAULT_VIDEO_FORMAT.frameRate) {
            setFrameRate(RecorderConfig.DEFAULT_VIDEO_FORMAT.frameRate);
            LOG.warn("media recorder force set >> framerate : " + getFrameRate());
        }
        if (getVideoBitRate() < RecorderConfig.DEFAULT_VIDEO_FORMAT.bitRate) {
            setVideoBitRate(RecorderConfig.DEFAULT_VIDEO_FORMAT.bitRate);
            LOG.warn("media recorder force set >> video bitrate : " + getVideoBitRate());
        }
        if (getAudioBitRate() < RecorderConfig.DEFAULT_AUDIO_FORMAT.bitRate) {
            setAudioBitRate(RecorderConfig.DEFAULT_AUDIO_FORMAT.bitRate);
            LOG.warn("media recorder force set >> audio bitrate : " + getAudioBitRate());
        }

        return this;
    }

    public MediaRecorderWrapper setAudio(boolean audio) {
        this.audio = audio;
        return this;
    }

    public MediaRecorderWrapper setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
        return this;
    }

    public MediaRecorderWrapper setAudioMimeType(String audioMimeType) {
        this.audioMimeType = audioMimeType;
        return this;
    }

    public MediaRecorderWrapper setChannels(int channels) {
        this.channels = channels;
        return this;
    }

    public MediaRecorderWrapper setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
        return this;
    }

    /**
     * Output resolution already ran in the constructor, so changing format here does not change
     * the muxer format chosen for the file.
     */
    public MediaRecorderWrapper setFormat(String format) {
        this.format = format;
        return this;
    }

    public MediaRecorderWrapper setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public MediaRecorderWrapper setHeight(int height) {
        this.height = height;
        return this;
    }

    public void setMediaRecorderArgs(Bundle mediaRecorderArgs) {
        this.mediaRecorderArgs = mediaRecorderArgs;
    }

    public MediaRecorderWrapper setOnResultListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    /**
     * The value is in nanoseconds, matching System.nanoTime(), because the drain threads subtract
     * it from nanoTime before converting to milliseconds.
     */
    public void setPauseTimestamp(long pauseTimestamp) {
        this.pauseTimestamp = pauseTimestamp;
    }

    /**
     * Must be set before prepare(), which decides between the file muxer and RTMP and picks the
     * keyframe interval from it.
     */
    public void setRtmpMuxer(RtmpMuxer rtmpMuxer) {
        this.rtmpMuxer = rtmpMuxer;
    }

    public MediaRecorderWrapper setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public MediaRecorderWrapper setUseDefaultAudioRecorder(boolean useDefaultAudioRecorder) {
        this.useDefaultAudioRecorder = useDefaultAudioRecorder;
        return this;
    }

    public MediaRecorderWrapper setVideo(boolean video) {
        this.video = video;
        return this;
    }

    public MediaRecorderWrapper setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
        return this;
    }

    public MediaRecorderWrapper setVideoMimeType(String videoMimeType) {
        this.videoMimeType = videoMimeType;
        return this;
    }

    public MediaRecorderWrapper setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * Returns false if the recorder is not prepared, already released or already recording.
     * Release happens later on the watcher thread, not in stop().
     */
    public boolean start() {
        LOG.debug(">>>>> start()");
        if (! prepared) {
            LOG.warn("prepare() was not called. Please call prepare() first.");
            return false;
        }

        if (released){
            LOG.warn("has already been released.");
            return false;
        }

        // 이미 녹화 중인 상태...
        if (recording) {
            return false;
        }

        try {
            // Set before the threads start so their loops do not exit immediately on a false flag.
            recording = true;

            if (videoEncoder != null) {
                // MediaCodec allows createInputSurface only between configure() and start(), so
                // the surface is made before the encoder starts.
                inputSurface = new InputSurface(videoEncoder.createInputSurface());

                videoEncoder.start();
                videoDrainThread = startDrainThread(1, videoEncoder);
            }

            if (audioEncoder != null) {
                audioEncoder.start();
                audioDrainThread = startDrainThread(2, audioEncoder);

                // Capture starts only after the audio encoder is running, because captured samples
                // go straight into that encoder.
                if (useDefaultAudioRecorder) {
                    audioRecordThread = new DefaultAudioRecorder();
                    audioRecordThread.start();
                }
            }

            // Set after every thread is running; until now the write methods drop all input.
            started = true;

            // The watcher waits for all recording threads in turn, then finish() releases the
            // encoders, surface and muxer, so cleanup follows stop() without any further call.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (videoDrainThread != null) {
                            videoDrainThread.join();
                        }
                        if (audioDrainThread != null) {
                            audioDrainThread.join();
                        }
                        if (audioRecordThread != null) {
                            audioRecordThread.join();
                        }

                        LOG.info("all drain thread stopped.");
                    } catch (InterruptedException e) {
                        LOG.error("", e);
                    } finally {
                        finish();
                    }
                }
            }.start();

            notifyStatus(Status.Started);

            LOG.debug("start.");
        } catch (Exception e) {
            LOG.error("", e);

            notifyError(Status.Started, e);

            DialogUtils.showToast(context, "media-recorder >> start failed >> " + e.getMessage());

            // The failure is reported and the recorder released; released then blocks any later
            // start.
            finish();
        }

        return true;
    }

    /**
     * Does not release anything itself. It requests end of stream, and the drain loops and the
     * watcher thread then finish and release asynchronously.
     */
    public void stop() {
        LOG.debug("HWMediaRecorder stop()");

        if (! prepared) {
            LOG.warn("prepare() was not called. Please call prepare() first.");
            return;
        }

        // Set first so no new samples or frames are queued after end of stream is requested.
        eos = true;
        if(audioRecordThread != null) {
            try {
                // Interrupting the capture thread ends its read loop, which then stops and
                // releases the AudioRecord.
                audioRecordThread.interrupt();
            } catch (Exception e) {
                LOG.error("samples thread interrupt error >> " + e.getMessage());
            }
        }
        if (videoEncoder != null) {
            // The video drain thread later sees the end-of-stream buffer and clears recording,
            // which also ends the audio drain loop.
            signalEndOfStream(videoEncoder);
        } else {
            recording = false; // 음성만 녹음하는 경우 EOS 를 받을 surface 가 없으므로 drain thread 를 끝낸다.
        }
    }

    /**
     * Synchronised on the recorder instance, so calls from several threads do not overlap; it does
     * nothing before start(), after release, or without a video encoder.
     */
    public synchronized void swapBuffers() {
        if (isRecording() && !released) {
            if (inputSurface != null) {
                // swapbuffers 와 presentationtime(timestamp) 를 같은 위치에서 수행한다.
                inputSurface.swapBuffers();
                // The presentation time is in nanoseconds, taken from System.nanoTime() at the
                // moment of each swap.
                inputSurface.setPresentationTime(System.nanoTime());
            }
        }
    }

    @Override
    public String toString() {
        return "HWMediaRecorder{" +
                ", eos=" + eos +
                ", syncFrame=" + syncFrame +
                ", prepared=" + prepared +
                ", started=" + started +
                ", outputFileUri='" + outputUri + '\'' +
                ", video=" + video +
                ", audio=" + audio +
                ", format='" + format + '\'' +
                ", videoMimeType='" + videoMimeType + '\'' +
                ", audioMimeType='" + audioMimeType + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", colorFormat=" + colorFormat +
                ", frameRate=" + frameRate +
                ", videoBitRate=" + videoBitRate +
                ", sampleRate=" + sampleRate +
                ", channels=" + channels +
                ", audioBitRate=" + audioBitRate +
                ", useDefaultAudioRecorder=" + useDefaultAudioRecorder +
                ", rtmpMuxer=" + rtmpMuxer +
                ", mediaRecorderArgs=" + mediaRecorderArgs +
                ", writeVideoFrame=" + writeVideoFrame +
                '}';
    }

    /**
     * @param timestampUs micro second. (1/1000000)
     */
    public void writeSamples(Frame frame, long timestampUs) {
        // Entry point for externally supplied audio frames. It returns silently without an audio
        // encoder and requires the file muxer to have started. With RTMP output muxerStarted stays
        // false, so this path accepts nothing.
        if (audioEncoder == null) {
            return;
        }

        if (released) {
            LOG.warn("has already been released.");
            return;
        }

        if (eos || !started || !muxerStarted) {
            LOG.debug("writeSamples not posibble write samples >> enc=" + audioEncoder.getName() + " eos=" + eos + " started=" + started + " muxerStarted=" + muxerStarted);
            return;
        }

        try {
            System.currentTimeMillis();
            // A frame without sample planes is skipped with a warning.
            if (frame.samples == null || frame.samples.length == 0) {
                LOG.warn("samples data is null.");
                return;
            }
            // The first plane's buffer type selects the path: ShortBuffer means 16-bit PCM,
            // FloatBuffer means float planes; any other type is ignored.
            Buffer buffer = frame.samples[0];
            if (buffer instanceof ShortBuffer) {
                wrtieSamplesShortBuffer((ShortBuffer) buffer, timestampUs);
            } else if (buffer instanceof FloatBuffer) {
                wrtieSamplesFloatBuffer(frame, timestampUs);
            }
        } catch (Exception e) {
            LOG.error(">>> writeSamples ", e);
            LOG.error(">>> writeSamples " + e.getMessage());
        }
    }

    public void wrtieSamplesFloatBuffer(Frame frame, long timestampUs) throws Exception {
        System.currentTimeMillis();
        // A single plane is copied whole into a float array.
        if (frame.samples.length == 1) {
            FloatBuffer lBuffer = (FloatBuffer) frame.samples[0];
            lBuffer.rewind();

            float[] array = new float[lBuffer.capacity()];

            lBuffer.get(array);
        } else if (frame.samples.length == 2) {
            FloatBuffer lBuffer = (FloatBuffer) frame.samples[0];
            FloatBuffer rBuffer = (FloatBuffer) frame.samples[1];

            float[] array = new float[lBuffer.capacity() + rBuffer.capacity()];

            // Interleaves the two planes, using the left plane's capacity as the sample count; for
            // example, left [a, b] and right [c, d] give [a, c, b, d].
            for (int i = 0; i < lBuffer.capacity(); i++) {
                // 좌/우 채널을 번갈아 배치
                array[i * 2] = lBuffer.get(i);
                array[i * 2 + 1] = rBuffer.get(i);
            }
        }
    }

    /**
     * PCM 16bit 샘플을 오디오 인코더의 입력 버퍼에 기록한다.
     * presentation timestamp 는 반드시 증가하는 값이어야 한다.
     */
    public void wrtieSamplesShortBuffer(ShortBuffer buffer, long timestampUs) throws Exception {
        // Called by DefaultAudioRecorder and writeSamples. It returns quietly without an audio
        // encoder or after release, and drops input after stop() or before start().
        if (audioEncoder == null) {
            return;
        }

        if (released) {
            LOG.warn("has already been released.");
            return;
        }

        if (eos || ! started || !writeVideoFrame) {
            LOG.warn(" wrtieSamplesShortBuffer not posibble write samples >> enc=" + audioEncoder.getName() + " eos=" + eos + " started=" + started + " muxerStarted=" + muxerStarted);
            return;
        }

        // Resetting position to 0 makes the position after the copy equal to the number of bytes
        // written.
        audioInputBuffer.clear();

        // Rewinds the source so get() reads from index 0; the whole capacity is copied, not just
        // the samples a read returned.
        buffer.clear();
        for (int i = 0; i < buffer.capacity(); i++) {
            // Each short becomes two little-endian bytes in audioBuffer; 1024 shorts give an
            // inputLength of 2048. The source capacity times two must fit in audioBufferSize, or
            // putShort throws BufferOverflowException.
            audioInputBuffer.putShort(buffer.get());
        }
        int inputLength = audioInputBuffer.position();

        ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();

        // -1 : 입력 버퍼를 얻을 때까지 대기
        int timeout = -1;
        // A timeout of -1 blocks the calling thread until the encoder frees an input buffer.
        int dequeueInputBuffer = audioEncoder.dequeueInputBuffer(timeout);
        if (dequeueInputBuffer >= 0) {
            // Copies from audioBuffer itself, the byte array behind audioInputBuffer, so the bytes
            // queued are exactly those just written.
            inputBuffers[dequeueInputBuffer].put(audioBuffer, 0, inputLength);
            // timestamp 가 순차적으로 증가하도록 보장되야함.
            audioEncoder.queueInputBuffer(dequeueInputBuffer, 0, inputLength, timestampUs, 0);
        }
    }

    /**
     * Starts true and is set true again by the video drain thread after each posted video frame;
     * both write methods check it, and toString reports it.
     */
    private boolean writeVideoFrame = true;

    /**
     * 비디오 프레임 데이터를 비디오 인코더의 입력 버퍼에 기록한다.
     */
    public void wrtieVideoFrame(Buffer buffer, long timestampUs) throws Exception {
        // Returns quietly without a video encoder or after release, and drops frames after stop()
        // or before start().
        if (videoEncoder == null) {
            return;
        }

        if (released) {
            LOG.warn("has already been released.");
            return;
        }

        if (eos || !started || !writeVideoFrame) {
            LOG.warn("not posibble write video frame >> enc=" + videoEncoder.getName() + " eos=" + eos + " started=" + started + " muxerStarted=" + muxerStarted);
            return;
        }

        ByteBuffer[] inputBuffers = videoEncoder.getInputBuffers();

        // -1 : 입력 버퍼를 얻을 때까지 대기
        int timeout = -1;
        // Blocks until the video encoder frees an input buffer, just like the audio path.
        int dequeueInputBuffer = videoEncoder.dequeueInputBuffer(timeout);
        if (dequeueInputBuffer >= 0) {
            // The byte count is the buffer's full capacity, not its remaining bytes, and the copy
            // starts at offset 0 of the backing array regardless of position. The buffer must
            // therefore be array-backed with byte elements.
            int remaining = buffer.capacity();
            ByteBuffer buf = inputBuffers[dequeueInputBuffer];
            ((ByteBuffer) buf).put((byte[]) buffer.array(), 0, remaining);
            videoEncoder.queueInputBuffer(dequeueInputBuffer, 0, remaining, timestampUs, 0);
            LOG.debug("write video frame >> " + remaining);
        }
    }

}
