/*
 * Plays PCM audio through an AudioTrack on the voice-call stream while this thread runs. startPlay
 * saves the current AudioManager state, takes audio focus, switches to communication mode, routes
 * output to the speaker or a wired headset, and starts the thread. Callers push samples with
 * writeSamples: short buffers are written at once, and float buffers are converted to 16-bit and
 * gathered in sampleBuffer until enough have built up. The thread itself only loops for pause
 * control and timing logs until stopPlay clears playing and unblocks it. releaseTrack then
 * restores every saved audio setting and unregisters the headset receiver.
 */
package app.velveto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

import app.util.AudioUtils;
import app.util.DateUtils;

/**
 * Play audio samples (pcm frames)
 */
public class AudioPlayer extends Thread {

	private static final Logger LOG = Logger.getLogger(AudioPlayer.class);
	private final Context context;
	private final int sampleRate;
	private final int channelCount;
	private final int encoding;
	/**
	 * Capacity-1 queue the run loop blocks on; stopPlay offers an empty array into it so a blocked
	 * take() returns and the loop can exit.
	 */
	private final BlockingQueue queue = new LinkedBlockingQueue(1);
	/**
	 * Guards paused together with wait/notify so the run loop sleeps while paused and wakes on
	 * onResume or stopPlay.
	 */
	private final Object pauseLock = new Object();
	private final AudioManager audioManager;
	private final List audioDevices = new ArrayList();
	private final AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
	/**
	 * Backing store sized at minBufferSize * 4 shorts in prepareTrack; sampleBuffer wraps it, so
	 * both share the same data.
	 */
	private short[] pcmBuffer;
	private int minBufferSize;
	private ShortBuffer sampleBuffer;
	private AudioTrack audioTrack;
	/**
	 * Volatile because the caller thread changes playing and paused while the run thread reads
	 * them.
	 */
	private volatile boolean playing = true;
	private volatile boolean paused = false;
	private List<AudioEffect> effects = new ArrayList<>();
	/**
	 * The saved* fields hold the AudioManager state from before prepareTrack changed it, and
	 * releaseTrack puts it back.
	 */
	private int savedMode;
	private boolean savedSpeakerphone;
	private boolean savedMicMute;
	private int savedVolume;
	private BroadcastReceiver headsetReceiver;
	private AudioDevice audioDevice;

	public AudioPlayer(Context context, int sampleRate, int channelCount, int encoding) {
		this.context = context;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.encoding = encoding;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * An empty or null array, or a call after stopPlay, is ignored. The type of the first buffer
	 * decides how all of them are read: ShortBuffer and FloatBuffer are handled, and any other
	 * type is only logged.
	 */
	public void writeSamples(Buffer[] samples) {
		if (samples == null || samples.length == 0) {
			return;
		}
		if (!playing) {
			return;
		}
		if (samples[0] instanceof ShortBuffer) {
			writeShortBuffers(samples);
		} else if (samples[0] instanceof FloatBuffer) {
			writeFloatBuffers(samples);
		} else {
			LOG.warn("Unknown samples buffer type >> " + samples[0]);
		}
	}

	/**
	 * Writes raw PCM bytes straight to the track, with no conversion or buffering; startPlay must
	 * have created the track first.
	 */
	public void writeSamples(byte[] data, int len) {
		audioTrack.write(data, 0, len);
	}

	/**
	 * Scales each float by Short.MAX_VALUE and truncates it, so 0.5 becomes 16383 and -1.0 becomes
	 * -32767. Returns true once the buffered short count reaches half of minBufferSize;
	 * minBufferSize is in bytes, so for 3840 that is 1920 shorts, one track buffer of 16-bit data.
	 */
	private boolean fillSamples(float[] samples) {
		for (int i = 0; i < samples.length; ) {
			// float should be scaled to 32 767 (16 bits)
			sampleBuffer.put((short) (samples[i++] * Short.MAX_VALUE));
		}
		return minBufferSize / 2 <= sampleBuffer.position();
	}

	private boolean hasEarpiece() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	@SuppressWarnings("deprecation")
	private void prepareTrack() {
		LOG.info("prepared audio track >> " + sampleRate + " channelCount:" + channelCount + " encoding:" + encoding);
		// Use the voice call stream.
		int streamType = AudioManager.STREAM_VOICE_CALL;
		int channelConfig = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		registerHeadsetReceiver();

		savedMode = audioManager.getMode();
		savedSpeakerphone = audioManager.isSpeakerphoneOn();
		savedMicMute = audioManager.isMicrophoneMute();
		savedVolume = AudioUtils.getStreamVolume(context, streamType);

		// Request audio focus before making any device switch.
		audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		audioManager.setMicrophoneMute(false);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		routeAudio(audioManager.isWiredHeadsetOn());

		// Set stream volume to the max level to ensure that playback is audible.
		int max = AudioUtils.getStreamMaxVolume(context, streamType);
		AudioUtils.setStreamVolume(context, streamType, max);

		// The minimum size comes back in bytes and is also used as the track's buffer size; the
		// staging buffer holds four times that many shorts so several calls can collect before a
		// write.
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		LOG.debug("min buffer size > " + minBufferSize);
		pcmBuffer = new short[minBufferSize * 4];
		sampleBuffer = ShortBuffer.wrap(pcmBuffer);
		audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encoding, minBufferSize, AudioTrack.MODE_STREAM);
	}

	private void registerHeadsetReceiver() {
		IntentFilter f = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so this receiver also fires at registration
		// with the current state. Unplugging always moves output back to the speaker, while
		// plugging in reroutes only if output is not already on the headset.
		this.headsetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra("state", 0);
				int microphone = intent.getIntExtra("microphone", 0);
				String name = intent.getStringExtra("name");
				LOG.debug("haedset plug receiver >> "
								+ ": "
								+ "a=" + intent.getAction()
								+ ", s=" + (state == 0 ? "unplugged" : "plugged")
								+ ", m=" + (microphone == 1 ? "mic" : "no mic")
								+ ", n=" + name
								+ ", sb=" + isInitialStickyBroadcast());
				boolean isPlugoned = false;
				switch (state) {
					case 0:
						isPlugoned = false;
						routeAudio(isPlugoned);
						break;
					case 1:
						isPlugoned = true;
						if (audioDevice != AudioDevice.WIRED_HEADSET) {
							routeAudio(isPlugoned);
						}
						break;
					default:
						LogLog.error("Invalid state");
						break;
				}
			}
		};
		context.registerReceiver(headsetReceiver, f, Context.RECEIVER_EXPORTED);
	}

	/**
	 * Runs on the player thread after the loop ends. The track is stopped and released, then mode,
	 * speakerphone, mic mute and voice-call volume are restored, audio focus is abandoned and the
	 * receiver is removed, so the system returns to its state from before playback.
	 */
	private void releaseTrack() {
		if (effects != null) {
			for (AudioEffect e : effects) {
				e.release();
			}
			effects.clear();
			effects = null;
		}
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		// Restore previously stored audio states.
		audioManager.setMode(savedMode);
		audioManager.setSpeakerphoneOn(savedSpeakerphone);
		audioManager.setMicrophoneMute(savedMicMute);
		AudioUtils.setStreamVolume(context, AudioManager.STREAM_VOICE_CALL, savedVolume);
		// Abandon audio focus. Gives the previous focus owner, if any, focus.
		audioManager.abandonAudioFocus(null);
		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		LOG.debug("[release] audio player");
	}

	/**
	 * Rebuilds the list of possible outputs: only the headset when one is plugged in, otherwise
	 * the speaker plus the earpiece on devices with telephony. The list is only logged. The chosen
	 * device is the headset or defaultDevice.
	 */
	private void routeAudio(boolean wiredHeadset) {
		audioDevices.clear();
		if (wiredHeadset) {
			audioDevices.add(AudioDevice.WIRED_HEADSET);
		} else {
			audioDevices.add(AudioDevice.SPEAKER_PHONE);
			if (hasEarpiece()) {
				audioDevices.add(AudioDevice.EARPIECE);
			}
		}
		LOG.debug("audioDevices: " + audioDevices);
		if (wiredHeadset) {
			setAudioDevice(AudioDevice.WIRED_HEADSET);
		} else {
			setAudioDevice(defaultDevice);
		}
	}

	/**
	 * Writes only when fillSamples reports a full block. The buffered shorts are copied out and
	 * the buffer is cleared for the next block; smaller inputs stay queued until later calls fill
	 * it.
	 */
	private void writeFloats(float[] samples) {
		if (fillSamples(samples)) {
			int length = sampleBuffer.position();
			short[] data = new short[length];
			sampleBuffer.rewind(); // reset to 0
			sampleBuffer.get(data, 0, length); // read all data
			sampleBuffer.clear();
			writeShorts(data);
		}
	}

	/**
	 * AudioTrack.write returns the count written or a negative status; the negative codes listed
	 * are logged, and the call does not retry.
	 */
	private void writeShorts(short[] d) {
		int val = audioTrack.write(d, 0, d.length);
		switch (val) {
			case -6:
			case -3:
			case -2:
			case -1:
				LOG.error("audio data write failure. >> " + val);
				break;
		}
	}

	/**
	 * One buffer is treated as mono and copied whole. With two buffers the channels are
	 * interleaved, first buffer in even slots and second in odd: L0 R0 L1 R1. The loop runs over
	 * the first buffer's capacity, so both must hold the same number of samples. Any buffers past
	 * the second are ignored.
	 */
	private void writeFloatBuffers(Buffer[] samples) {
		float[] floats = null;
		if (samples.length == 1) { // mono
			FloatBuffer fsample = (FloatBuffer) samples[0];
			fsample.rewind();// reset to 0
			floats = new float[fsample.capacity()];
			fsample.get(floats);
		} else if (samples.length > 1) { // stereo
			FloatBuffer fsample1 = (FloatBuffer) samples[0];
			FloatBuffer fsample2 = (FloatBuffer) samples[1];
			floats = new float[fsample1.capacity() + fsample2.capacity()];
			for (int i = 0; i < fsample1.capacity(); i++) {
				floats[i * 2] = fsample1.get(i);
				floats[i * 2 + 1] = fsample2.get(i);
			}
		}
		if (floats != null) {
			writeFloats(floats);
		}
	}

	/**
	 * Only the first buffer is read, and it is written straight to the track without passing
	 * through sampleBuffer.
	 */
	private void writeShortBuffers(Buffer[] samples) {
		ShortBuffer ssample = (ShortBuffer) samples[0];
		short[] data = new short[ssample.capacity()];
		ssample.rewind();
		ssample.get(data, 0, data.length);
		writeShorts(data);
	}

	/**
	 * The playback head position counts frames, so dividing by the sample rate gives seconds;
	 * 48000 frames at 48000 Hz gives 1000 ms.
	 */
	public long getPlayTime() {
		double posInSec = audioTrack.getPlaybackHeadPosition();
		double sampleRate = audioTrack.getSampleRate();
		double timeSec = posInSec / sampleRate;
		long time = (long) (timeSec * 1000.0);
		return time;
	}

	/**
	 * Only sets the flag; the run loop sees it at its next pass and waits on pauseLock.
	 */
	public void onPause() {
		this.paused = true;
		LOG.debug("pause.");
	}

	public void onResume() {
		LOG.debug("resume");
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		long v = SystemClock.elapsedRealtime();
		LOG.info("player start -------------------------->> audio");
		int before = 0;
		int second;
		// playing is checked again inside the lock and after waking, because stopPlay clears it
		// and calls onResume to release a paused wait.
		while (!Thread.interrupted() && playing) {
			try {
				synchronized (pauseLock) {
					if (!playing) {
						break;
					}
					if (paused) {
						pauseLock.wait();
						if (!playing) {
							break;
						}
					}
				}
				// pcm buffer 가 찰때까지 대기
				short[] t = (short[]) queue.take();

				// Time elapsed since the thread started. A line is logged only when the whole
				// second changes, which limits logging to about once per second.
				long curr = (SystemClock.elapsedRealtime() - v);
				second = (int) (curr / 1000);
				String time = DateUtils.getDurationTimeFormat(curr);
				if (before != second) {
					LOG.debug("audio[player] " + time + " --> frame:[" + 0 + "] queue=" + queue.size() + " length[" + t.length + "]");
				}

			} catch (Exception e) {
				LOG.error("audio player finished. >> " + e.getMessage());
				break;
			}
			before = second;
		}
		releaseTrack();
		LOG.debug("[finished] audio player");
	}

	/**
	 * Speakerphone is turned on only for SPEAKER_PHONE; earpiece and headset both switch it off
	 * and differ only in the recorded audioDevice.
	 */
	public void setAudioDevice(AudioDevice device) {
		LOG.debug("setAudioDevice(device=" + device + ")");
		switch (device) {
			case SPEAKER_PHONE:
				audioManager.setSpeakerphoneOn(true);
				audioDevice = AudioDevice.SPEAKER_PHONE;
				break;
			case EARPIECE:
				audioManager.setSpeakerphoneOn(false);
				audioDevice = AudioDevice.EARPIECE;
				break;
			case WIRED_HEADSET:
				audioManager.setSpeakerphoneOn(false);
				audioDevice = AudioDevice.WIRED_HEADSET;
				break;
			default:
				LOG.error("Invalid audio device selection");
				break;
		}
	}

	/**
	 * Does nothing if a track already exists. A Thread can be started only once, so a stopped
	 * player cannot be restarted with this method.
	 */
	public void startPlay() {
		LOG.debug("start play");
		if (audioTrack == null) {
			prepareTrack();
			audioTrack.play();
			playing = true;
			start();
		}
	}

	/**
	 * Clears playing, interrupts the thread, wakes a paused wait, and puts an empty array in the
	 * queue so a blocked take() returns. The run loop then releases the track itself.
	 */
	public void stopPlay() {
		LOG.debug("stop play");
		playing = false;
		interrupt();
		onResume();
		try {
			queue.offer(new short[0]);
		} catch (Exception e) {
			LOG.error("", e);
		}
	}

	enum AudioDevice {
		WIRED_HEADSET,
		SPEAKER_PHONE,
		EARPIECE
	}
}
