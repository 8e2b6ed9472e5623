/*
 * Plays a media stream on its own thread, renders video to a surface, plays audio and can record
 * what it plays. playStart works in two steps when a container is given. First it posts setupViews
 * to the handler, which builds the surface, the seek bar with time label and the spinner, then
 * calls playStart again. That second call starts the thread, whose run starts the grabber, and the
 * grabber's success callback runs the frame loop. The loop reports to the handler through messages
 * 2 (first frame), 3 (progress) and 5 (end); message 4 hides the controls. playStop tears
 * everything down and defers release by 1500 ms. The loop and the UI share seekTimestamp, the
 * volatile flags and the recorders, which recorderLock guards.
 */
package app.velveto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import app.config.StringRes;
import app.grabber.FrameGrabber;
import app.media.Frame;
import app.media.FrameConverter;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.ThreadUtils;

import velveto.MediaRecorderWrapper;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.LinearLayout.HORIZONTAL;

/**
 * A Java thread can be started only once, so each instance plays one stream one time. After the
 * stream ends, a new FramePlayer is needed to play again.
 */
@SuppressWarnings("unused")
public class FramePlayer
        extends Thread {
    private static final Logger logger = Logger.getLogger(FramePlayer.class);
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * player. Every message and posted runnable below runs on that thread, and it is the only
     * place the views are touched.
     */
    private final Handler handler = new PlayerHandler(this);
    private final Context context;
    private final StreamSource streamSource;
    private FrameGrabber grabber;
    private StatusListener statusListener;
    private FrameLayout container;
    /**
     * Kept so that playStop can unregister the listener from the container.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;//container listener
    /**
     * Volatile because the frame loop reads it while playStop on another thread removes the view
     * and sets it to null.
     */
    private volatile SurfaceView surfaceView;//video
    private LinearLayout controlLayout;// video progress/time layout
    private SeekBar seekBar;
    private TextView timeView;
    private ProgressBar progressBar;
    /**
     * The frame loop keeps running only while this is true. playStop clears it, and so do the
     * loop's own exit and a failed grabber start.
     */
    private volatile boolean running;
    /**
     * Set only at the end of setupViews. The handler checks it before it touches the seek bar,
     * time label or controls, which exist only after that point.
     */
    private boolean initialized;
    /**
     * The last container size that was applied. It starts at 0, so the first non-zero layout
     * always resizes the surface.
     */
    private int screenWidth;
    private int screenHeight;
    private String recordFilePath;
    private String format;
    /**
     * A value of -1 means no seek is pending. Any other value is a target in grabber timestamp
     * units (seconds × 1,000,000), which the frame loop consumes and resets to -1.
     */
    private long seekTimestamp = -1;
    private AudioPlayer audioPlayer;
    /**
     * Set once the grabber has started. When the grabber fails, this flag chooses between onStop
     * (failed after it started) and onError (never started).
     */
    private boolean grabberStarted;
    /**
     * Set when the frame loop exits for any reason. The handler uses it to choose the finish
     * callback and to route seeks made after the end.
     */
    private boolean finished;
    /**
     * The hardware recorder, created in setupViews and fed audio by the loop. It is stopped and
     * set to null under recorderLock in playStop.
     */
    private volatile MediaRecorderWrapper mediaRecorder;//h/w recorder
    /**
     * The software recorder. Only the forced path in onSuccess assigns it, and it is fed both
     * video and audio frames.
     */
    private volatile FrameRecorder frameRecorder;//s/w recorder
    /**
     * Serializes recorder writes on the frame loop with stop-and-null in playStop, so no write
     * reaches a recorder that has already been stopped.
     */
    private final Object recorderLock = new Object();
    /**
     * Loaded from the recorder arguments in playStart. When true, the hardware recorder is skipped
     * and a SoftwareRecorder is used instead.
     */
    private boolean forceSwRecord;
    private Bundle mediaRecorderArgs;

    /**
     * Without a container no views are built, so playStart starts the thread directly and nothing
     * is rendered to a surface.
     */
    public FramePlayer(Context context, StreamSource streamSource) {
        this(context, streamSource, null);
    }

    public FramePlayer(Context context, StreamSource streamSource, FrameLayout container) {
        this.context = context;
        this.streamSource = streamSource;
        this.container = container;
    }

    /**
     * Needs a non-null container for its context. It does nothing when no record path is set or a
     * recorder already exists. The builder's create can return null, in which case a toast is
     * shown and recording stays off.
     */
    private void createRecorder() {
        if (recordFilePath == null || mediaRecorder != null) return;
        mediaRecorder = new MediaRecorderWrapper.Builder(container.getContext(), recordFilePath, format)
                .setMediaRecorderArgs(getMediaRecorderArgs())
                .create();

        if (mediaRecorder == null)
            DialogUtils.showToast(container.getContext(),
                    container.getContext().getString(StringRes.src_hmr_cannot_save_recording_file));
    }

    /**
     * Runs on the handler thread through the runnable posted by playStart. The hardware recorder
     * is created before the surface so the surface can be given it. The final playStart call
     * starts the thread, because initialized is already true by then.
     */
    private void setupViews() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(
                (layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // playStop sets container to null, so a layout pass that arrives
                        // afterwards is ignored.
                        if (container != null) onLayoutSizeChanged(container.getWidth(), container.getHeight());
                    }
                }));

        if (recordFilePath != null) {
            if (!forceSwRecord) {
                logger.debug("using hw media recorder native muxer.");
                createRecorder();
            }
        }
        // The recorder passed in is null when no path is set, when forceSwRecord is on, or when
        // creation failed.
        surfaceView = new PlayerSurfaceView(container.getContext()).setMediaRecorder(mediaRecorder);
        FrameLayout.LayoutParams surfaceLayoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        surfaceLayoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfaceLayoutParams);


        controlLayout = new LinearLayout(container.getContext());
        FrameLayout.LayoutParams margin = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        margin.bottomMargin = ConversionUtils.dpToPx(container.getContext(), 20f);
        margin.gravity = Gravity.BOTTOM;
        controlLayout.setLayoutParams(margin);
        controlLayout.setOrientation(HORIZONTAL);
        // Hidden until the first frame arrives; message 2 shows it and schedules message 4 to hide
        // it after 5 seconds.
        controlLayout.setVisibility(View.GONE);
        seekBar = new SeekBar(container.getContext());
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        seekParams.weight = 1.0f;
        seekBar.setLayoutParams(seekParams);
        // The maximum is the source duration, so seek bar progress is counted in whole seconds.
        // The frame loop's progress messages use the same unit.
        seekBar.setMax((int) StreamSource.readDuration(streamSource));
        seekBar.setProgress(0);
        seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


        timeView = new TextView(container.getContext());
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        timeParams.rightMargin = ConversionUtils.dpToPx(container.getContext(), 10f);
        timeView.setLayoutParams(timeParams);
        timeView.setShadowLayer(1, 1, 1, Color.parseColor("#000000"));
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 11);
        timeView.setTextColor(Color.parseColor("#ffffff"));

        controlLayout.addView(seekBar);
        controlLayout.addView(timeView);

        progressBar = new ProgressBar(container.getContext());
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarLayoutParams);
        // Keeps the surface behind the window. It is added first, and FrameLayout draws later
        // children on top, so the controls and spinner appear above the video.
        surfaceView.setZOrderOnTop(false);
        container.addView(surfaceView);
        container.addView(controlLayout);
        container.addView(progressBar);
        initialized = true;
        playStart();
    }

    /**
     * Fits the video into the container while keeping its aspect ratio. For a 1920x1080 video in a
     * 1080x1920 container, 1.78 > 0.56, so the surface is 1080 wide and 1080/1.78 = 607 high. In a
     * 2400x1080 container, 1.78 < 2.22, so it is 1080*1.78 = 1920 wide and 1080 high.
     */
    private void onLayoutSizeChanged(int width, int height) {
        if (initialized) {
            // Setting layout params causes another layout pass. This size check stops the surface
            // from being resized again when the container has not changed.
            if (screenWidth != width || screenHeight != height) {
                screenWidth = width;
                screenHeight = height;
                logger.debug("invalid screen size = " + width + "x" + height);
                float videoWidth = (float) streamSource.getVideoWidth();
                float videoHeight = (float) streamSource.getVideoHeight();
                float ratio = videoWidth / videoHeight;
                float screenRatio = (float) width / (float) height;
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                if (ratio > screenRatio) {
                    layoutParams.width = width;
                    layoutParams.height = (int) ((float) width / ratio);
                } else {
                    layoutParams.width = (int) ((float) height * ratio);
                    layoutParams.height = height;
                }
                surfaceView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Does nothing when no listener is set. On the main thread, as reported by ThreadUtils, it
     * calls the listener directly; on any other thread it posts the call to the handler.
     */
    private void dispatchStatus(final PlayState state) {
        if (statusListener == null) return;
        if (ThreadUtils.isMainThread()) {
            statusListener.onChanged(state);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                statusListener.onChanged(state);
            }
        });
    }

    /**
     * Called from run on the player thread. All options are set before startAsync. onSuccess then
     * runs the whole playback loop on whichever thread the grabber invokes it from, and returns
     * only when playback ends.
     */
    private void startFrameGrabber() {
        String link = StreamSource.readLink(streamSource);
        logger.debug("starting ... frame viewer. link=" + link);
        grabber = new FrameGrabber(link);
        grabber.setOption("nobuffer", "1");
        grabber.setOption("fflags", "nobuffer");
        grabber.setVideoOption("preset", "ultrafast");
        grabber.setOption("timeout", "0");
        grabber.setOption("flags", "low_delay");
        grabber.setOption("framedrop", "1");
        grabber.startAsync(new FrameGrabber.GrabberCallback() {
            @Override
            public void onSuccess() {
                logger.debug("start grabber success.");
                // playStop may have run while the grabber was still starting. In that case
                // playback is torn down instead of starting the loop.
                if (!running) {
                    logger.warn("frame viewer is not running.");
                    playStop();
                    return;
                }

                grabberStarted = true;

                FrameConverter converter;
                boolean error = false;
                try {
                    // Applies a seek that was stored before the grabber started, before the first
                    // frame is grabbed.
                    if (FramePlayer.this.getSeekTimestamp() != -1) {
                        logger.debug("change timestamp >> " + FramePlayer.this.getSeekTimestamp());
                        FramePlayer.this.grabber.setTimestamp(FramePlayer.this.getSeekTimestamp());
                        FramePlayer.this.setSeekTimestamp(-1);
                    }
                    // The hardware recorder learns the stream's actual size, rates and channel
                    // count only now, once the grabber has opened the stream.
                    if (mediaRecorder != null) {
                        mediaRecorder.setVideo(grabber.hasVideo())
                                .setAudio(grabber.hasAudio())
                                .setWidth(grabber.getImageWidth())
                                .setHeight(grabber.getImageHeight())
                                .setVideoBitRate(grabber.getVideoBitrate())
                                .setFrameRate((int) grabber.getFrameRate())
                                .setSampleRate(grabber.getSampleRate())
                                .setAudioBitRate(grabber.getAudioBitrate())
                                .setChannels(grabber.getAudioChannels())
                                .resetDefaultAVValue();
                        logger.error(">>>>>>>>>>>>>>>>>>" +
                                " default mediaRecorder init " + mediaRecorder.toString());
                    }
                    // The audio player is created only for streams with audio, and plays 16-bit
                    // PCM at the grabber's sample rate and channel count.
                    if (grabber.hasAudio()) {
                        audioPlayer = new AudioPlayer(context, grabber.getSampleRate(), grabber.getAudioChannels(), AudioFormat.ENCODING_PCM_16BIT);
                        audioPlayer.startPlay();
                    }
                    converter = new FrameConverter();
                    if (recordFilePath != null) {
                        if (forceSwRecord) {
                            logger.info("force s/w record activation !");
                            frameRecorder = new SoftwareRecorder(container.getContext())
                                    .setMediaRecorderArgs(getMediaRecorderArgs());
                        }
                        // frameRecorder is non-null here only when the forced branch just above
                        // created it.
                        if (frameRecorder != null) {
                            logger.debug("using record frame muxer. >> " + frameRecorder);
                            frameRecorder.prepare(recordFilePath, grabber.hasVideo(),
                                    grabber.hasAudio(), grabber.getImageWidth(),
                                    grabber.getImageHeight(), (int) grabber.getFrameRate(),
                                    grabber.getVideoBitrate(), grabber.getSampleRate(),
                                    grabber.getAudioBitrate(), grabber.getAudioChannels());
                            frameRecorder.start();
                        }
                    }
                    Frame grabberFrame;
                    // videoProgressSeconds starts at -1, so the first video frame always posts a
                    // progress update.
                    int audioFrameCount = 0, videoframeCount = 0, videoProgressSeconds = -1;
                    boolean activationRecord = false, surfaceDestroyed = false;
                    // Exits when playStop interrupts the thread or clears running. A null frame
                    // from grabFrame means the stream has ended.
                    while (!Thread.interrupted() && running) {
                        grabberFrame = grabber.grabFrame();
                        if (grabberFrame == null) break;

                        // Both counters are zero only before the first frame of either kind, so
                        // message 2 is sent exactly once per run.
                        if (audioFrameCount == 0 && videoframeCount == 0)
                            handler.sendEmptyMessage(2);

                        final boolean hasImage = (grabberFrame.image != null);
                        // The grabber timestamp divided by 1000, which DateUtils formats as the
                        // running time. Dividing it by 1000 again gives whole seconds; for
                        // example, 42,500,000 gives 42,500 and then 42.
                        final long microsecondsTimeStamp = grabber.getTimestamp() / 1000L;
                        String time = DateUtils.getDurationTimeFormat(microsecondsTimeStamp);
                        if (hasImage) {
                            videoframeCount++;
                            int progressSeconds = (int) (microsecondsTimeStamp / 1000L);
                            // Posts at most one progress message per whole second. This keeps the
                            // handler from receiving one message for every video frame.
                            if (videoProgressSeconds != progressSeconds) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("progress", progressSeconds);
                                bundle.putString("runningTime", time);
                                Message message = handler.obtainMessage(3);
                                message.obj = bundle;
                                message.sendToTarget();
                            }

                            // Reads the volatile field once, because playStop can set it to null
                            // partway through this block.
                            final SurfaceView currentView = FramePlayer.this.surfaceView;
                            if (currentView != null) {
                                if (currentView instanceof CanvasFrameView) {
                                    ((CanvasFrameView) currentView).drawFrame(converter.convert(grabberFrame));
                                } else {
                                    PlayerSurfaceView playerSurfaceView =
                                            (PlayerSurfaceView) currentView;
                                    // The PlayerSurfaceView is started once, on the first video
                                    // frame, with that frame's size and its first image plane.
                                    // Later frames only trigger renders.
                                    if (videoframeCount == 1) {
                                        playerSurfaceView.begin(grabberFrame.imageWidth,
                                                grabberFrame.imageHeight, grabberFrame.image[0]);
                                    }
                                    // Recorded so that the audio branch can hold back
                                    // hardware-recorder writes while the surface is gone.
                                    surfaceDestroyed = playerSurfaceView.isDestroy();
                                    if (playerSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY)
                                        playerSurfaceView.requestRender();
                                    // The hardware recorder receives no audio until at least one
                                    // video frame has gone to a PlayerSurfaceView.
                                    if (!activationRecord) activationRecord = true;
                                }
                            } else logger.warn("surface view is null.");

                            synchronized (recorderLock) {
                                if (frameRecorder != null)
                                    frameRecorder.writeVideoFrame(grabberFrame, grabber.getTimestamp());
                            }

                            videoProgressSeconds = progressSeconds;
                        } else {
                            audioFrameCount++;
                            if (audioPlayer != null) audioPlayer.writeSamples(grabberFrame.samples);

                            synchronized (recorderLock) {
                                // Hardware-recorder audio is stamped with System.nanoTime in
                                // microseconds, not with the stream timestamp the software
                                // recorder receives.
                                if (mediaRecorder != null && activationRecord) {
                                    if (surfaceDestroyed)
                                        logger.warn("surface is destroyed. wait.");
                                    else
                                        mediaRecorder.writeSamples(grabberFrame, System.nanoTime() / 1000L);
                                }

                                if (frameRecorder != null)
                                    frameRecorder.writeAudioFrame(grabberFrame, grabber.getTimestamp());
                            }
                        }

                        // A seek made on the seek bar during playback takes effect after the
                        // current frame, and is then cleared.
                        if (FramePlayer.this.getSeekTimestamp() != -1) {
                            logger.debug("seek time >> " + FramePlayer.this.getSeekTimestamp() / 1000L / 1000L);
                            grabber.setTimestamp(FramePlayer.this.getSeekTimestamp());
                            setSeekTimestamp(-1);
                        }
                    }
                } catch (Exception e) {
                    logger.error(">>> startAsync " + e);
                    logger.error(">>> startAsync " + e.getMessage());
                    // Only a FrameGrabber.Exception counts as an error. Any other exception ends
                    // playback as if it had finished normally.
                    error = e instanceof FrameGrabber.Exception;
                } finally {
                    // Runs on every exit from the loop: normal end, stop, or exception. Message 5
                    // carries the error flag to the handler, which calls playStop and reports the
                    // result.
                    finished = true;
                    running = false;
                    Message message = handler.obtainMessage(5);
                    message.obj = error;
                    message.sendToTarget();
                    logger.debug("[finished] frame viewer loop");
                }
            }

            @Override
            public void onFailed(Throwable e) {
                logger.error("failed start grabber.", e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (container != null && container.getContext() != null)
                            DialogUtils.showToast(container.getContext(),
                                    container.getContext().getString(StringRes.src_a_rcec_failed_media_playback));
                    }
                });
                if (!running) {
                    logger.warn("frame viewer is not running.");
                    playStop();
                } else {
                    running = false;
                    Message message = handler.obtainMessage(5);
                    message.obj = true;
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * Runs from the handler 1500 ms after playStop. The grabber is stopped asynchronously only if
     * it had started, then Finalize is reported. The final clear drops every queued message,
     * including a pending hide.
     */
    private void release() {
        if (grabber != null && grabberStarted) {
            grabber.stopAsync(new FrameGrabber.GrabberCallback() {
                @Override
                public void onSuccess() {
                    logger.debug("grabber release.");
                    grabber = null;
                }

                @Override
                public void onFailed(Throwable e) {
                    grabber = null;
                }
            });
        }
        dispatchStatus(PlayState.Finalize);
        handler.removeCallbacksAndMessages(null);
        logger.debug("[release] frame viewer");
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Bundle getMediaRecorderArgs() {
        return mediaRecorderArgs;
    }

    public void setMediaRecorderArgs(Bundle mediaRecorderArgs) {
        this.mediaRecorderArgs = mediaRecorderArgs;
    }

    public StatusListener getOnStatusListener() {
        return statusListener;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public void setRecordFilePath(String recordFilePath) {
        this.recordFilePath = recordFilePath;
    }

    private long getSeekTimestamp() {
        return seekTimestamp;
    }

    private void setSeekTimestamp(long seekTimestamp) {
        this.seekTimestamp = seekTimestamp;
    }

    /**
     * The recorder flag is refreshed from the arguments on every call, so setMediaRecorderArgs
     * must be called before the first playStart.
     */
    public void playStart() {

        // The flag changes only when the key is present; otherwise the previous value stays.
        if (getMediaRecorderArgs() != null)
            if (getMediaRecorderArgs().containsKey("forceSwRecordActivationForAndroid"))
                forceSwRecord =
                        getMediaRecorderArgs().getBoolean("forceSwRecordActivationForAndroid", false);

        // On the first call with a container, view setup is deferred to the handler thread.
        // setupViews then calls back here with initialized true.
        if (container != null && !initialized) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                }
            });
        } else if (getState() == State.NEW) { // a thread runs once: a seek after the end starts nothing
            // Set before start so that onSuccess's running check passes.
            running = true;
            start();
        }
    }

    /**
     * May be called from the handler (message 5), from the grabber callback, or from outside.
     * Clearing running and interrupting ends the loop first. Recorders are stopped under the lock,
     * views and audio are removed, and release is deferred.
     */
    public void playStop() {
        logger.debug("play stop");
        if (running) {
            running = false;
            interrupt();
        }
        synchronized (recorderLock) {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder = null;
            }
            if (frameRecorder != null) {
                frameRecorder.stop();
                frameRecorder = null;
            }
        }
        // Cleared before postDelayed, so the release runnable queued below survives.
        handler.removeCallbacksAndMessages(null);
        if (container != null) {
            if (layoutListener != null) {
                DeviceUtils.removeOnGlobalLayoutListener(container, layoutListener);
                layoutListener = null;
            }
            if (surfaceView != null) container.removeView(surfaceView);
            if (controlLayout != null) container.removeView(controlLayout);
            if (progressBar != null) container.removeView(progressBar);

            surfaceView = null;
            controlLayout = null;
            progressBar = null;
            // With container null, later layout callbacks, toasts and repeated playStop calls skip
            // all view work.
            container = null;
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer = null;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                release();
            }
        }, 1500);
    }

    @Override
    public void run() {
        // Gives the decode and playback thread audio priority so that audio writes keep up.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        startFrameGrabber();
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Playing is reported on the first grabbed frame, and Finalize when release runs.
     */
    public enum PlayState {
        Playing,
        Finalize
    }

    /**
     * onStop means the grabber failed after it started, and onError means it never started.
     * onFinish(true) means a clean end with a duration of 0, and onFinish(false) means a clean end
     * with a positive duration.
     */
    public interface StatusListener {
        void onChanged(PlayState state);

        void onStop();

        void onError();

        void onFinish(boolean complete);
    }

    /**
     * Holds its player weakly, so messages still queued cannot keep a dropped player alive. A
     * message that arrives after the player has been collected is ignored.
     */
    private static class PlayerHandler
            extends Handler {

        private final WeakReference ownerRef;

        private PlayerHandler(FramePlayer player) {
            ownerRef = new WeakReference(player);
        }

        @Override
        public void handleMessage(Message msg) {
            final FramePlayer player = (FramePlayer) ownerRef.get();
            if (player == null)
                return;

            switch (msg.what) {
                // First frame: installs the tap and seek listeners, shows the controls, starts the
                // 5-second hide timer and hides the spinner.
                case 2:
                    player.dispatchStatus(PlayState.Playing);
                    if (player.initialized) {
                        player.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (player.controlLayout != null)
                                    player.controlLayout.setVisibility(View.VISIBLE);
                                // Restarts the hide timer on every tap, so the controls stay
                                // visible for 5 seconds after the last one.
                                removeMessages(4);
                                sendEmptyMessageDelayed(4, 5000);
                            }
                        });
                        player.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                removeMessages(4);
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Seeking works only when the source reports a positive duration.
                                // Otherwise only the hide timer is rescheduled.
                                long duration = StreamSource.readDuration(player.streamSource);
                                if (duration > 0) {
                                    long seek = seekBar.getProgress();
                                    // Converts seek bar seconds to grabber units; for example, 42
                                    // becomes 42,000,000. Zero stays zero, which seeks to the
                                    // start.
                                    if (seek > 0) seek = ((seek * 1000) * 1000);
                                    logger.debug("seek >> " + seekBar.getProgress() + " timestamp=" + seek);
                                    // After the end, the seek is stored and playStart is called
                                    // instead of waiting for the loop to consume it. This path
                                    // returns without rescheduling the hide timer.
                                    if (player.finished) {
                                        player.setSeekTimestamp(seek);
                                        player.playStart();
                                        return;
                                    } else player.setSeekTimestamp(seek);
                                }
                                sendEmptyMessageDelayed(4, 5000);
                            }
                        });
                        if (player.controlLayout != null)
                            player.controlLayout.setVisibility(View.VISIBLE);
                        sendEmptyMessageDelayed(4, 5000);
                        player.progressBar.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    if (player.initialized) {
                        // The bundle built by the frame loop holds progress in seconds and the
                        // formatted running time.
                        Bundle data = (Bundle) msg.obj;
                        player.seekBar.setProgress(data.getInt("progress"));
                        player.timeView.setText(data.getString("runningTime"));
                    }
                    break;
                case 4:
                    if (player.initialized && player.controlLayout != null)
                        player.controlLayout.setVisibility(View.GONE);
                    break;
                // playStop runs first and sets controlLayout to null whenever a container was
                // attached. msg.obj is always a Boolean here, because both senders set it that
                // way.
                case 5:
                    player.playStop();
                    boolean grabberError = (boolean) msg.obj;
                    if (player.initialized) {
                        removeMessages(4);
                        if (player.controlLayout != null) {
                            player.seekBar.setProgress((int) StreamSource.readDuration(player.streamSource));
                            player.timeView.setText(DateUtils.getDurationTimeFormat((StreamSource.readDuration(player.streamSource) * 1000L)));
                            player.controlLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // An error reports onStop or onError depending on whether the grabber had
                    // started.
                    if (grabberError) {
                        if (player.grabberStarted) {
                            if (player.statusListener != null)
                                player.statusListener.onStop();
                        } else if (player.statusListener != null)
                            player.statusListener.onError();
                    } else {
                        // finished is always true on the non-error path. A negative duration
                        // matches neither branch, so no finish callback is sent.
                        if (player.finished && StreamSource.readDuration(player.streamSource) == 0) {
                            if (player.statusListener != null)
                                player.statusListener.onFinish(true);
                        } else {
                            if (player.finished && StreamSource.readDuration(player.streamSource) > 0)
                                if (player.statusListener != null)
                                    player.statusListener.onFinish(false);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Describes what to play: the link, optional connection parameters, the duration in seconds
     * used by the seek bar, and the video size used for aspect-ratio fitting.
     */
    public static class StreamSource {
        private String link;
        private Map connectionParams;
        private long duration;
        private int videoWidth;
        private int videoHeight;

        public StreamSource() {
            this(null);
        }

        public StreamSource(String link) {
            this.link = link;
        }

        /**
         * Returns null until putConnectionParameter has been called at least once.
         */
        public Map<String, Object> getConnParams() {
            return connectionParams;
        }

        public long getDuration() {
            return duration;
        }

        public String getLink() {
            return link;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public StreamSource putConnectionParameter(String key, Object value) {
            // The map is created lazily and keeps insertion order. A repeated key replaces its
            // value but keeps its original position. The method returns this so calls can be
            // chained.
            if (connectionParams == null) connectionParams = new LinkedHashMap();
            connectionParams.put(key, value);
            return this;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        /**
         * Package-level static accessors that the player uses to read the fields directly.
         */
        static long readDuration(StreamSource streamSource) {
            return streamSource.duration;
        }

        static String readLink(StreamSource streamSource) {
            return streamSource.link;
        }
    }
}
