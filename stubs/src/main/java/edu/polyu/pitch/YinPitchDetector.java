// Stand-in for the PolyU scream-detection library's YinPitchDetector (research code, on no registry): the YIN
// pitch estimate (de Cheveigne and Kawahara 2002): difference function, cumulative mean normalisation, the first
// dip under 0.15, parabolic interpolation.
package edu.polyu.pitch;

public class YinPitchDetector {
    private static final double THRESHOLD = 0.15;

    private final int sampleRate;
    private final double[] yin;

    public YinPitchDetector(int sampleRate, int frameSize) {
        this.sampleRate = sampleRate;
        yin = new double[frameSize / 2];
    }

    public PitchDetectionResult getPitch(float[] frame) {
        int half = Math.min(yin.length, frame.length / 2);
        double running = 0;
        yin[0] = 1;
        for (int tau = 1; tau < half; tau++) {
            double sum = 0;
            for (int i = 0; i < half; i++) {
                double d = frame[i] - frame[i + tau];
                sum += d * d;
            }
            running += sum;
            yin[tau] = running == 0 ? 1 : sum * tau / running;
        }
        for (int tau = 2; tau < half; tau++) {
            if (yin[tau] < THRESHOLD) {
                while (tau + 1 < half && yin[tau + 1] < yin[tau]) {
                    tau++;
                }
                double better = tau;
                if (tau + 1 < half) {
                    double s0 = yin[tau - 1], s1 = yin[tau], s2 = yin[tau + 1];
                    double denominator = 2 * (2 * s1 - s2 - s0);
                    if (denominator != 0) {
                        better = tau + (s2 - s0) / denominator;
                    }
                }
                return new PitchDetectionResult((float) (sampleRate / better));
            }
        }
        return new PitchDetectionResult(-1);
    }
}
