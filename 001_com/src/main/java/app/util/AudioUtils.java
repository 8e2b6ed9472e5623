/*
 * Sizes audio capture buffers, reads and sets per-stream volume, and briefly opens the microphone
 * to test whether it delivers samples. Each volume call fetches AudioManager afresh from the given
 * Context, so nothing is kept between calls.
 */
package app.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioUtils {
    public static int getMinBufferSize(int sampleRate, int channels){
        // Defaults to 16-bit PCM samples.
        return getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
    }
    public static int getMinBufferSize(int sampleRate, int channels, int bitSize){
        // Any channel count other than 1, including 0 or more than 2, maps to stereo.
        int channelConfig = (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        // The result is a byte count, or a negative error code such as AudioRecord.ERROR_BAD_VALUE
        // when the rate, channel and encoding combination is unsupported, so callers must check it
        // before allocating.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, bitSize);
        return minBufferSize;
    }
    public static int getStreamMaxVolume(Context context, int streamType) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(streamType);
    }

    public static int getStreamMinVolume(Context context, int streamType) {
        int minVolume = 0;
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getStreamMinVolume exists only from API 28; earlier releases are given a floor of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            minVolume = audioManager.getStreamMinVolume(streamType);
        } else {
            minVolume = 0;
        }
        return minVolume;
    }

    public static int getStreamVolume(Context context, int streamType) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(streamType);
    }

    /**
     * Flags 0 change the volume without showing the system volume UI or playing a sound.
     */
    public static void setStreamVolume(Context context, int streamType, int volume) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(streamType, volume, 0);
    }

    @SuppressWarnings("ALL")
    public static boolean validMicrophone(Context context) {
        boolean isValid = false;
        AudioRecord audioRecord = null;
        try {
            // The check uses a fixed 44100 Hz stereo 16-bit format; if that format is rejected
            // with ERROR_BAD_VALUE, no recorder is opened and the result stays false.
            int min = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (min != AudioRecord.ERROR_BAD_VALUE) {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, min);
                // A recorder that failed to initialize is never started, and any exception along
                // the way also leaves the result false.
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    short[] bufferTest = new short[min];
                    int readSize = audioRecord.read(bufferTest, 0, bufferTest.length);
                    // A read of 0 samples or ERROR_INVALID_OPERATION counts as no usable input.
                    isValid = !(readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == 0);
                }
            }
        } catch (Exception e) {
            // no op
        } finally {
            try {
                // When no recorder was created, this call throws on null and the inner catch
                // absorbs it; otherwise release frees the microphone even after a failed read.
                audioRecord.release();
            } catch (Exception e) {
                // no op
            }
            audioRecord = null;
        }
        return isValid;
    }
}
