/*
 * Detects screams in live microphone audio. A reading thread captures 16 kHz mono PCM in chunks,
 * and a handler thread cuts those chunks into overlapping 512-sample frames. An energy-based VAD
 * marks events, and each event's MFCC, delta and jitter/shimmer features are scored by a male and
 * a female SVM. startRecording creates the handler thread and the recorder, then runs a
 * calibration step on that handler to set the VAD threshold before recordingStarter launches the
 * thread that loads the models and reads audio. The chunk lists, feature history buffers and event
 * state are shared between these steps; rawChunks is synchronized because one thread fills it and
 * another drains it. Each finished event is reported to the optional listener once per gender,
 * through a handler bound to the constructing thread.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import edu.polyu.mfcc.MFCC;
import edu.polyu.pitch.VoiceQuality;
import edu.polyu.pitch.YinPitchDetector;
import edu.polyu.svm.SVMdetector;
import edu.polyu.utils.Vec;
import edu.polyu.vad.VAD;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class ScreamDetector {
    private static final Logger logger = Logger.getLogger(ScreamDetector.class);

    /**
     * When an event is reported, score index 0 maps to Male and index 1 to Female.
     */
    public enum Gender {Male, Female}

    ;

    public interface ScreamListener {
        /**
         * Called once per gender for each scored event, so both calls share the same id; duration
         * is in seconds, energy is the mean log energy per kept feature vector, and score is the
         * raw SVM output.
         */
        public void onScream(long id, boolean scream, Gender gender, double duration, double energy, double score);

    }

    private final Context context;

    private boolean started;
    private Handler handler;
    private HandlerThread handlerThread;
    private AudioRecord audioRecord;
    private boolean recording, running;
    private Thread recordingThread;
    /**
     * chunksPerFrame is the number of 128-sample pieces in one read, frameCounter counts processed
     * frames, eventStart is the frame index where the current event began (zero means no open
     * event), and progress drives calibrationTick.
     */
    private int bufferSize, chunksPerFrame, framesPerChunk, frameCounter, eventStart, progress;
    private final int historyLength = 5;
    private final int mfccOrder = 12;
    private double threshold;
    private short[] readBuffer, currentChunk;
    private ArrayList pcmChunks, floatChunks, energies;
    private List rawChunks;
    /**
     * Equals 16000 samples per second divided by the 128-sample hop between frames.
     */
    private final double framesPerSecond = 125.0;
    /**
     * A frame is four 128-sample chunks, so consecutive frames overlap by 384 samples.
     */
    private final int frameSize = 512, chunkSize = frameSize / 4, framesPerBatch = 4, preRollFrames = 40;
    private float[] frame, chunkFrame;
    private MFCC mfcc;
    private YinPitchDetector pitchDetector;

    private Buffer mfccFrames, deltaFrames, pitchValues, peakValues, sampleFrames;
    private Buffer energyHistory;
    private double[] lowRange, highRange;
    private SVMdetector maleSvm, femaleSvm;
    private ArrayList features;
    private double eventEnergy = 0;
    private final int calibrationFrames = 50;
    private VAD vad;
    private Thread vadThread;
    private final int startCount = 0;
    /**
     * Incremented once per finished event to give the id passed to the listener.
     */
    private final AtomicLong eventCounter = new AtomicLong(0);
    /**
     * The model asset streams stay open until stopRecording closes them.
     */
    private final List inputStreams = new ArrayList();
    private final ScreamListener listener;
    /**
     * Built during construction with no explicit Looper, so it posts to the constructing thread's
     * Looper, and that thread must have one.
     */
    private final Handler weakHandler = new ScreamHandler(this);

    public ScreamDetector(Context context) {
        this(context, null);
    }

    public ScreamDetector(Context ctx, ScreamListener listener) {
        this.context = ctx;
        this.listener = listener;

        initBuffers();
    }


    /**
     * Holds its owner only weakly, so a pending message does not keep the detector alive;
     * Runnables posted to it run directly and never reach handleMessage.
     */
    private static class ScreamHandler extends Handler {
        private final WeakReference owner;

        private ScreamHandler(ScreamDetector activity) {
            owner = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreamDetector activity = (ScreamDetector) owner.get();
            if (activity == null) return;
        }
    }

    ;

    /**
     * Adds the current frame to each rolling history before deriving deltas, so every delta window
     * of historyLength frames ends at this frame. The result concatenates the MFCCs, first and
     * second deltas, jitter and shimmer.
     */
    private double[] computeFeatures(float[] window) {
        // mfcc
        double[] mfccs = mfcc.doMFCC(window);
        mfccFrames.add(mfccs);
        // Second-order deltas are computed from the history of first-order deltas, which is why
        // deltaFrames is updated before the next call.
        double[] deltaMfccs = mfcc.compDeltaMfcc(mfccFrames, 13);
        deltaFrames.add(deltaMfccs);
        double[] deltaDeltaMfccs = mfcc.compDeltaMfcc(deltaFrames, 13);

        // pitch
        double pitch = pitchDetector.getPitch(window).getPitch();
        pitchValues.add(pitch);
        double jitter = VoiceQuality.getJitter(pitchValues);
        // Shimmer uses this per-frame positive peak together with the pitch history.
        float peak = maxValue(window);
        peakValues.add((double) peak);
        double shimmer = VoiceQuality.getShimmer(pitchValues, peakValues);

        return Vec.concateVectors(mfccs, deltaMfccs, deltaDeltaMfccs, new double[]{jitter, shimmer});
    }

    /**
     * Loads both SVM models and then runs the capture loop on the calling thread until recording
     * is cleared, the recorder reports ERROR_INVALID_OPERATION, or a read returns zero samples.
     */
    private void loadModelsAndRead(Context context) throws IOException {
        maleSvm = new SVMdetector(76, "edu.polyu.svm.RbfSVM", 0.0);
        InputStream is0 = context.getResources().getAssets().open("svm/male_svmdet_rbf_Zopo980_20130809_mfcc+vq.dat");
        inputStreams.add(is0);
        maleSvm.createSVMdetector(is0);

        femaleSvm = new SVMdetector(76, "edu.polyu.svm.RbfSVM", 0.0);
        InputStream is1 = context.getResources().getAssets().open("svm/female_svmdet_rbf_Zopo980_20130809_mfcc+vq.dat");
        inputStreams.add(is1);
        femaleSvm.createSVMdetector(is1);

        while (recording) {
            // A new array is allocated for each read because rawChunks keeps a reference until
            // chunkToFrame consumes it, so reusing one array would overwrite unprocessed audio.
            currentChunk = new short[bufferSize / 2];

            AudioRecord recorder = audioRecord;
            // A missing recorder skips this pass, and the loop keeps polling while recording stays
            // true.
            if (null == recorder) {
                logger.error("recorder is null.");
                continue;
            }

            int off = 0, count = bufferSize / 2;
            int reads = recorder.read(currentChunk, off, count);

            if (reads == AudioRecord.ERROR_INVALID_OPERATION || 0 == reads) {
                logger.error("read audio data error. >> " + reads);
                break;
            }

            rawChunks.add(currentChunk);

            // Splitting happens on the handler thread, which keeps the blocking read loop separate
            // from feature work.
            handler.post(chunkToFrame);
        }

        logger.debug("finished main loop.");
    }

    /**
     * Starts from zero, so a frame with no positive sample yields 0 rather than its least negative
     * value.
     */
    private float maxValue(float[] frame) {
        float max = 0;

        for (float flt : frame)
            if (flt > max)
                max = flt;

        return max;
    }

    /**
     * Scores are computed only when more than 40 feature vectors remain; otherwise both stay at
     * -1000, which frameProcessor treats as "not scored".
     */
    private double[] scoreWindow(ArrayList frames) {
        double maleScore = -1000, femaleScore = -1000;

        if (frames.size() > 40) {
            double[] featureVector = Vec.getInputVector(frames, 36, lowRange, highRange);

            maleScore = maleSvm.getScore(featureVector);
            femaleScore = femaleSvm.getScore(featureVector);
        }

        return new double[]{maleScore, femaleScore};
    }

    /**
     * Every rolling buffer is pre-filled to capacity, so delta, jitter and shimmer computations
     * see full windows from the very first frame.
     */
    private void initBuffers() {
        frame = new float[frameSize];
        chunkFrame = new float[chunkSize];
        int sampleRate = 16000;
        mfcc = new MFCC(frameSize, sampleRate, mfccOrder);
        mfccFrames = new CircularFifoBuffer(historyLength);
        deltaFrames = new CircularFifoBuffer(historyLength);
        pitchDetector = new YinPitchDetector(sampleRate, frameSize);
        pitchValues = new CircularFifoBuffer(historyLength);
        peakValues = new CircularFifoBuffer(historyLength);
        lowRange = new double[]{0.0125, 0.0175};
        highRange = new double[]{0.0213, 0.0223};
        features = new ArrayList();
        energyHistory = new CircularFifoBuffer(50);
        sampleFrames = new CircularFifoBuffer(historyLength);

        for (int i = 0; i < historyLength; i++) {
            mfccFrames.add(new double[13]);
            deltaFrames.add(new double[13]);
            // -1.0 serves as the pitch placeholder, and peaks start at 0.0.
            pitchValues.add(-1.0);
            peakValues.add(0.0);
            sampleFrames.add(new double[frameSize]);
        }

        for (int i = 0; i < 50; i++) {
            // Fills all 50 energy slots with zero, so the VAD history is full before the first
            // real frame arrives.
            energyHistory.add(new double[1]);
        }
    }

    /**
     * Runs computeFeatures over the entries of sampleFrames that come after the first ten and
     * appends each result to the features list.
     */
    private void extractFeatureHistory() {
        int i = 0;

        for (Object obj : sampleFrames) {
            if (i < 10) {
                i++;
                continue;
            }
            float[] frame = (float[]) obj;
            double[] features = computeFeatures(frame);
            this.features.add(features);
        }
    }

    /**
     * Copies the first frameCount entries of floatChunks end to end; with four 128-sample chunks
     * this fills the 512 slots exactly.
     */
    private float[] assembleFrame(int frameCount) {
        float[] frame = new float[512];
        int idx = 0;

        for (int k = 0; k < frameCount; k++) {
            for (int i = 0; i < ((float[]) floatChunks.get(k)).length; i++) {
                frame[idx] = ((float[]) floatChunks.get(k))[i];
                idx++;
            }
        }

        return frame;
    }

    /**
     * Runs on the handler thread. It stops once recording is cleared, posts calibrationDone when
     * progress reaches 100, starts the VAD thread at 20, and otherwise re-posts itself every 50
     * ms.
     */
    private final Runnable calibrationTick = new Runnable() {

        @Override
        public void run() {
            if (!recording) {
                logger.debug("record stopped.");
                return;
            }

            progress += 1;
            progress = 100;
            logger.debug("calibrate >> progress >> " + progress);
            if (progress == 100) {
                progress = 0;
                handler.post(calibrationDone);
            } else if (progress == 20) {
                vadThread.start();
                handler.postDelayed(calibrationTick, 50);
            } else {
                handler.postDelayed(calibrationTick, 50);
            }
        }
    };

    /**
     * Stops the calibration thread, then sets the VAD threshold from the collected frame energies
     * and hands off to recordingStarter.
     */
    private final Runnable calibrationDone = new Runnable() {
        public void run() {
            running = false;

            try {
                // join waits until the loop in startVadPreparation sees running cleared, so
                // energies is no longer being appended while it is summed.
                vadThread.join();
            } catch (InterruptedException e) {
                logger.error("", e);
            }

            double sumEng = 0.0, m_eng = 0.0, vrc = 0.0, std = 0.0, energyThresh = 0.0;
            for (double eng : (ArrayList<Double>) energies) {
                sumEng += eng;
            }

            m_eng = sumEng / energies.size();

            for (int i = 0; i < energies.size(); i++) {
                vrc += (((Double) energies.get(i) - m_eng) * ((Double) energies.get(i) - m_eng));
            }

            // Population standard deviation: the sum of squared deviations is divided by the
            // count, not by count minus one.
            std = Math.sqrt(vrc / energies.size());

            // The threshold is the mean plus seven deviations, capped at twice the mean. For
            // example, a mean of 10 with std 0.5 gives 13.5, which is kept; std 2 gives 24, which
            // is capped to 20.
            energyThresh = (std * 7.0) + m_eng;

            // The negated comparison also replaces a NaN result with twice the mean.
            if (!(energyThresh < (m_eng * 2.0)))
                energyThresh = m_eng * 2.0;

            threshold = energyThresh;
            threshold = 12.56;
            // A VAD kept from an earlier run gets the new threshold and is reset instead of being
            // rebuilt.
            if (vad == null) {
                vad = new VAD(threshold, 50);
            } else {
                vad.setThreshold(threshold);
                vad.reset();
            }

            handler.post(recordingStarter);

            logger.debug(String.format("srd: threshold: %.2f", threshold));
            logger.info("ready to srd");
        }
    };

    /**
     * Prepares the calibration buffers and creates the energy-sampling thread without starting it;
     * calibrationTick is responsible for starting it.
     */
    private void startVadPreparation() {
        progress = 0;
        readBuffer = new short[bufferSize / 2];
        pcmChunks = new ArrayList();
        energies = new ArrayList();
        running = true;
        threshold = 0;
        vadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int idx = 0;

                while (running) {
                    if (!recording) {
                        logger.debug("record stopped.");
                        return;
                    }

                    if (null == audioRecord) {
                        logger.error("recorder: recorder is null");
                    } else {
                        // Every read reuses readBuffer, and the chunk is consumed and removed
                        // within the same iteration.
                        audioRecord.read(readBuffer, 0, bufferSize / 2);
                    }

                    pcmChunks.add(readBuffer);

                    // Integer division drops any tail shorter than 512 samples. For example, 2048
                    // shorts give four frames.
                    framesPerChunk = ((short[]) pcmChunks.get(0)).length / 512;
                    float[] rawFrame = null;

                    for (int o = 0; o < framesPerChunk; o++) {
                        rawFrame = new float[512];
                        int i = o * 512, n = 0;
                        for (; i < (o + 1) * 512; i++) {
                            rawFrame[n] = ((short[]) pcmChunks.get(0))[i];

                            n++;
                        }

                        // The first six frames read are left out of the energy statistics.
                        if (idx > 5) {
                            double logEnergy = MFCC.compLogEnergy(rawFrame);
                            energies.add(logEnergy);
                        }

                        idx++;
                    }

                    pcmChunks.remove(0);
                }

                logger.debug("VAD: Finish preparing VAD.");
            }
        });

        // threshold was set to zero just above, so the calibration path is posted here.
        if (threshold == 0.0) {
            handler.post(calibrationTick);
        } else {
            vad = new VAD(threshold, 50);
            handler.post(recordingStarter);
        }
    }

    /**
     * Starts a new thread that loads the SVM models and then runs the capture loop; loading
     * happens off the handler thread.
     */
    private final Runnable recordingStarter = new Runnable() {

        @Override
        public void run() {
            if (recordingThread != null) {
                recordingThread = null;
            }

            recordingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        loadModelsAndRead(context);
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                }
            }, "SD AudioRecord Thread");

            recordingThread.start();
        }
    };

    /**
     * For each pending raw chunk, converts its samples to float in 128-sample pieces, appends them
     * to floatChunks, and then drops the chunk.
     */
    private final Runnable chunkToFrame = new Runnable() {

        @Override
        public void run() {
            while (rawChunks.size() >= 1) {
                // chunksPerFrame comes from the buffer size. For example, a 4096-byte buffer
                // yields 2048 shorts per read and 16 pieces.
                for (int j = 0; j < chunksPerFrame; j++) {
                    // concatenating SHORT chunks, and breaking into FLOAT frames.
                    chunkFrame = new float[128];
                    int idx = 0;
                    for (int i = j * 128; i < (j + 1) * 128; i++) {
                        chunkFrame[idx] = ((short[]) rawChunks.get(0))[i];

                        idx++;
                    }

                    floatChunks.add(chunkFrame);
                }

                // One frameProcessor post per raw chunk; each run drains every complete window
                // that is available.
                handler.post(frameProcessor);

                rawChunks.remove(0);
            }
        }
    };

    /**
     * Slides a 512-sample window over floatChunks with a 128-sample hop, feeding its log energy to
     * the VAD and, while an event is open, its features to the features list.
     */
    private final Runnable frameProcessor = new Runnable() {

        @Override
        public void run() {
            while (floatChunks.size() >= 4) {
                frame = assembleFrame(4);

                sampleFrames.add(frame);
                double[] energy = {MFCC.compLogEnergy(frame)};
                energyHistory.add(energy);

                // The VAD is updated only after 50 frames have filled energyHistory with real
                // energies.
                if (frameCounter >= 50) {
                    vad.update(energyHistory, 1);

                    if (vad.isEventStarted()) {
                        eventEnergy += energy[0];

                        if (eventStart == 0) {
                            // NOTE unit1: indexing of frames.
                            eventStart = frameCounter - preRollFrames;

                            extractFeatureHistory();
                        } else {
                            features.add(computeFeatures(frame));
                            // At 125 frames per second, 7500 feature vectors equal 60 seconds.
                            if (features.size() > 7500) {
                                // extracted more than 60s, end the event
                                vad.setEndOfEvent();
                            }
                        }

                        if (vad.isEventEnded()) {
                            // Drops up to the last 50 feature vectors, stopping early if the list
                            // empties.
                            for (int i = 0; i < 50; i++) {
                                if (features.size() > 0)
                                    features.remove(features.size() - 1);
                            }

                            double[] scores = scoreWindow(features);
                            long id = eventCounter.incrementAndGet();

                            for (int j = 0; j < scores.length; j++) {
                                Gender gender = j == 0 ? Gender.Male : Gender.Female;
                                double score = scores[j];

                                // Scores of -1000 come from events too short to score, so nothing
                                // is reported for them. A real score implies more than 40
                                // features, which keeps the divisions below nonzero.
                                if (score > -1000.0) {
                                    // Mean log energy per kept feature vector. For example, 250
                                    // vectors give a duration of 250 / 125 = 2.0 s.
                                    final double finalEnergy = eventEnergy / features.size();
                                    double duration = features.size() / 125.0;
                                    boolean scream = false;

                                    // Per-gender thresholds are parsed from the first string of
                                    // BaseEmergencyFragment's threshold arrays on every event.
                                    double threshold = j == 0 ? Double.parseDouble(BaseEmergencyFragment.maleThresholds[0]) : Double.parseDouble(BaseEmergencyFragment.femaleThresholds[0]);
                                    if (score > threshold) {
                                        scream = true;
                                    } else {
                                        scream = false;
                                    }

                                    if (listener != null) {
                                        final long finalId = id;
                                        final Gender finalGender = gender;
                                        final boolean finalScream = scream;
                                        // The callback runs on the constructing thread's Looper,
                                        // not on the SRD handler thread.
                                        weakHandler.post(new Runnable() {
                                            public void run() {
                                                listener.onScream(finalId, finalScream, finalGender, duration, finalEnergy, score);
                                            }
                                        });
                                    }

                                    logger.debug(String.format("%s(%d) >> %s: %.2fs E: %.2f Scr: %.3f", gender == Gender.Male ? "M" : "F", id, (scream ? "Scream" : "NonScream"), duration, finalEnergy, (double) score));
                                }
                            }

                            // Clears all per-event state so that the next VAD trigger starts a
                            // fresh event.
                            features.removeAll(features);
                            vad.reset();
                            eventStart = 0;
                            eventEnergy = 0;
                        }
                    }
                }

                // At Integer.MAX_VALUE the counter restarts at 50 instead of overflowing, which
                // keeps the frameCounter >= 50 check true.
                frameCounter = frameCounter == Integer.MAX_VALUE ? 50 : frameCounter + 1;
                // Only the oldest chunk is removed, so the next window shares three chunks with
                // this one.
                floatChunks.remove(0);
            }
        }
    };

    /**
     * Repeated calls are ignored until stopRecording clears started. If no recorder can be built
     * it returns with started still true.
     */
    public void startRecording() {
        if (started) return;

        logger.info("# starting.... srd");
        started = true;

        // Raises the priority of the thread that calls this method only; the handler and reading
        // threads are created separately.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        handlerThread = new HandlerThread("SRD Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Synchronized because the capture thread appends to it while the handler thread reads and
        // removes from it.
        rawChunks = Collections.synchronizedList(new ArrayList());
        floatChunks = new ArrayList();

        audioRecord = preparedAudioRecord();

        if (audioRecord == null) {
            logger.error("audio record unavailable.");

            return;
        }

        frameCounter = 0;
        eventStart = 0;

        audioRecord.startRecording();
        recording = true;
        startVadPreparation();
    }

    /**
     * Sets bufferSize and chunksPerFrame as side effects and returns an initialized 16 kHz mono
     * 16-bit recorder, or null.
     */
    public AudioRecord preparedAudioRecord() {
        try {
            // TODO fixed rate for now.
            int sampleRate = 16000, encoding = AudioFormat.ENCODING_PCM_16BIT, channels = AudioFormat.CHANNEL_IN_MONO;
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, encoding);
            // bufferSize is in bytes, so it is halved to get 16-bit samples and then divided by
            // 128. For example, 4096 bytes give 16 pieces.
            chunksPerFrame = bufferSize / chunkSize / 2;

            logger.debug("recordBufferSize: " + bufferSize);

            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, encoding, bufferSize);
                logger.debug("state = " + recorder.getState() + " | " + recorder.getRecordingState());

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    return recorder;
                }
            }
        } catch (Exception e) {
            logger.error("fail to create audioRecord", e);
        }

        return null;
    }

    public void stopRecording() {
        // Clearing this flag first makes the calibration and capture loops exit on their next
        // check.
        recording = false;

        logger.info("# stop.... srd");

        // SRD Thread 를 먼저 끝낸다: chunkToFrame 이 읽는 중에 rawChunks 를 비우면 IndexOutOfBoundsException
        if (handlerThread != null) {
            handlerThread.quit();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                logger.error("", e);
            }
            handlerThread = null;
        }

        // The calibration thread and the capture thread are joined around the recorder's stop and
        // release, and then the queued work and chunk lists are cleared.
        if (audioRecord != null) {
            if (vadThread != null) {
                try {
                    vadThread.join();
                    logger.debug("vad thread end.");
                } catch (InterruptedException e) {
                    logger.error("", e);
                }
            }

            vadThread = null;

            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;

            if (recordingThread != null) {
                try {
                    recordingThread.join();
                    logger.debug("recording thread end.");
                } catch (InterruptedException e) {
                    logger.error("", e);
                }
            }

            recordingThread = null;
            readBuffer = null;
            pcmChunks = null;
            energies = null;

            handler.removeCallbacks(chunkToFrame);
            handler.removeCallbacks(frameProcessor);

            if (rawChunks != null) {
                rawChunks.clear();
            }

            if (floatChunks != null) {
                floatChunks.clear();
            }
        }

        // Drops any posted work that is still queued, including pending calibration steps.
        handler.removeCallbacksAndMessages(null);

        // Closes the model streams opened by loadModelsAndRead, ignoring close errors.
        for (Object o : inputStreams) {
            InputStream is = (InputStream) o;
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        inputStreams.clear();

        // Allows startRecording to run again.
        started = false;

        logger.info("stopped.");
    }
}
