// Stand-in for the result of the PolyU scream-detection library's YinPitchDetector (research code, on no registry).
package edu.polyu.pitch;

public class PitchDetectionResult {
    private final float pitch;

    PitchDetectionResult(float pitch) {
        this.pitch = pitch;
    }

    /** the fundamental frequency in Hz, -1 for a frame without one (unvoiced) */
    public float getPitch() {
        return pitch;
    }
}
