// Stand-in for the PolyU scream-detection library's MFCC (Man-Wai Mak's research code, on no registry):
// mel-frequency cepstral coefficients of a frame (Hamming window, power spectrum, 24 mel filters from 0 Hz to
// half the sample rate, log, DCT), their deltas over a history of frames, and the log energy of a frame.
package edu.polyu.mfcc;

import org.apache.commons.collections.Buffer;

public class MFCC {
    private static final int FILTERS = 24;

    private final int frameSize;
    private final int order;
    private final double[] window;
    private final double[][] filterBank;

    /** frameSize: a power of two; mfccOrder: coefficients c1..cN (c0 comes first in every result) */
    public MFCC(int frameSize, int sampleRate, int mfccOrder) {
        if (Integer.bitCount(frameSize) != 1) {
            throw new IllegalArgumentException("frame size must be a power of two: " + frameSize);
        }
        this.frameSize = frameSize;
        this.order = mfccOrder;
        window = new double[frameSize];
        for (int i = 0; i < frameSize; i++) {
            window[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (frameSize - 1));
        }
        int bins = frameSize / 2 + 1;
        double melMax = mel(sampleRate / 2.0);
        double[] edges = new double[FILTERS + 2]; // filter edges, in FFT bins
        for (int m = 0; m < edges.length; m++) {
            double hz = 700 * (Math.pow(10, melMax * m / (FILTERS + 1) / 2595) - 1);
            edges[m] = hz * frameSize / sampleRate;
        }
        filterBank = new double[FILTERS][bins];
        for (int m = 0; m < FILTERS; m++) {
            for (int k = 0; k < bins; k++) {
                double rise = (k - edges[m]) / (edges[m + 1] - edges[m]);
                double fall = (edges[m + 2] - k) / (edges[m + 2] - edges[m + 1]);
                filterBank[m][k] = Math.max(0, Math.min(rise, fall));
            }
        }
    }

    private static double mel(double hz) {
        return 2595 * Math.log10(1 + hz / 700);
    }

    /** c0..c(mfccOrder) of the frame (mfccOrder + 1 values) */
    public double[] doMFCC(float[] frame) {
        double[] re = new double[frameSize], im = new double[frameSize];
        for (int i = 0; i < Math.min(frame.length, frameSize); i++) {
            re[i] = frame[i] * window[i];
        }
        fft(re, im);
        double[] logEnergies = new double[FILTERS];
        for (int m = 0; m < FILTERS; m++) {
            double sum = 0;
            for (int k = 0; k < filterBank[m].length; k++) {
                sum += filterBank[m][k] * (re[k] * re[k] + im[k] * im[k]);
            }
            logEnergies[m] = Math.log(sum + 1e-10);
        }
        double[] cepstrum = new double[order + 1];
        for (int c = 0; c <= order; c++) {
            for (int m = 0; m < FILTERS; m++) {
                cepstrum[c] += logEnergies[m] * Math.cos(Math.PI * c * (m + 0.5) / FILTERS);
            }
        }
        return cepstrum;
    }

    /**
     * The deltas of the first dim values of the frames in the history (oldest first, double[] each), at its middle
     * frame: sum over n of n * (x[mid + n] - x[mid - n]) / (2 * sum of n^2).
     */
    public double[] compDeltaMfcc(Buffer frames, int dim) {
        double[][] history = (double[][]) frames.toArray(new double[0][]);
        int mid = (history.length - 1) / 2;
        double norm = 0;
        double[] delta = new double[dim];
        for (int n = 1; n <= mid; n++) {
            norm += 2.0 * n * n;
            for (int k = 0; k < dim; k++) {
                delta[k] += n * (history[mid + n][k] - history[mid - n][k]);
            }
        }
        for (int k = 0; norm > 0 && k < dim; k++) {
            delta[k] /= norm;
        }
        return delta;
    }

    /** natural log of the mean energy of the frame's samples */
    public static double compLogEnergy(float[] frame) {
        double sum = 0;
        for (float sample : frame) {
            sum += (double) sample * sample;
        }
        return Math.log(sum / Math.max(1, frame.length) + 1e-10);
    }

    /** in-place radix-2 FFT */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
