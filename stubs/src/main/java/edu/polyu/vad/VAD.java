// Stand-in for the PolyU scream-detection library's VAD (research code, on no registry): an energy voice activity
// detector. An event starts with the first frame whose log energy is over the threshold and ends after the given
// number of frames in a row under it (or when told to end); it then stays ended until reset.
package edu.polyu.vad;

import org.apache.commons.collections.Buffer;

public class VAD {
    private double threshold;
    private final int hangover;
    private boolean started, ended;
    private int quietFrames;

    /** hangover: quiet frames in a row that end an event */
    public VAD(double threshold, int hangover) {
        this.threshold = threshold;
        this.hangover = hangover;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void reset() {
        started = false;
        ended = false;
        quietFrames = 0;
    }

    /** takes in the newest n frames of the energy history (double[] {log energy} each, oldest first) */
    public void update(Buffer energyHistory, int n) {
        Object[] energies = energyHistory.toArray();
        for (int i = Math.max(0, energies.length - n); i < energies.length; i++) {
            boolean loud = ((double[]) energies[i])[0] > threshold;
            if (!started) {
                started = loud;
            } else if (!ended) {
                quietFrames = loud ? 0 : quietFrames + 1;
                ended = quietFrames >= hangover;
            }
        }
    }

    public boolean isEventStarted() {
        return started;
    }

    public boolean isEventEnded() {
        return ended;
    }

    public void setEndOfEvent() {
        if (started) {
            ended = true;
        }
    }
}
